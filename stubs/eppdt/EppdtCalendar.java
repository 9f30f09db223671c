/*
 * Stand-in for the calendar and disc-label part of the native library eppdt-lib (not to be had),
 * behind ShadowEppDataManager: it keeps the locale, the era table (gengo_data.json) and the user's
 * holidays it is given, and computes month calendars from calendar settings
 * {"year", "month", "months" (1), "startDayOfWeek" (0 = Sunday)}. User holidays are
 * {"userHolidays": [{"date": "yyyy-MM-dd", "name"}]}.
 */
package eppdt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.DateFormatSymbols;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class EppdtCalendar {
    private Locale locale = Locale.US;
    private JSONArray gengo = new JSONArray();
    private final Map<String, String> holidays = new HashMap<>();

    void setLocale(String name) {
        String[] parts = name == null ? new String[0] : name.split("_");
        locale = parts.length == 2 ? new Locale(parts[0], parts[1]) : Locale.US;
    }

    void setGengo(String json) {
        try {
            gengo = new JSONObject(json).getJSONArray("gengo");
        } catch (JSONException | NullPointerException e) {
            gengo = new JSONArray();
        }
    }

    void setHolidays(String json) {
        holidays.clear();
        try {
            JSONArray list = new JSONObject(json).getJSONArray("userHolidays");
            for (int i = 0; i < list.length(); i++) {
                JSONObject h = list.getJSONObject(i);
                holidays.put(h.getString("date"), h.optString("name"));
            }
        } catch (JSONException | NullPointerException e) {
            // "" or no list: no user holidays
        }
    }

    /** {"months": [{year, month, monthName, era, days: [{day, dayOfWeek, holiday, holidayName}]}], "daysOfWeek"}. */
    String detail(String settings) {
        try {
            return compute(new JSONObject(settings)).toString();
        } catch (JSONException | RuntimeException e) {
            return null;
        }
    }

    private JSONObject compute(JSONObject settings) throws JSONException {
        LocalDate first = LocalDate.of(settings.getInt("year"), settings.getInt("month"), 1);
        int start = settings.optInt("startDayOfWeek", 0);
        String[] monthNames = new DateFormatSymbols(locale).getMonths();
        JSONArray months = new JSONArray();
        for (int m = 0; m < settings.optInt("months", 1); m++) {
            LocalDate month = first.plusMonths(m);
            JSONArray days = new JSONArray();
            for (LocalDate d = month; d.getMonth() == month.getMonth(); d = d.plusDays(1)) {
                String name = holidays.get(d.toString());
                days.put(new JSONObject().put("day", d.getDayOfMonth())
                        .put("dayOfWeek", d.getDayOfWeek().getValue() % 7)
                        .put("holiday", name != null)
                        .put("holidayName", name == null ? "" : name));
            }
            months.put(new JSONObject().put("year", month.getYear()).put("month", month.getMonthValue())
                    .put("monthName", monthNames[month.getMonthValue() - 1])
                    .put("era", era(month))
                    .put("firstColumn", Math.floorMod(month.getDayOfWeek().getValue() % 7 - start, 7))
                    .put("days", days));
        }
        JSONArray daysOfWeek = new JSONArray();
        for (int i = 0; i < 7; i++) {
            daysOfWeek.put(DayOfWeek.of((start + i + 6) % 7 + 1).getDisplayName(TextStyle.SHORT, locale));
        }
        return new JSONObject().put("months", months).put("daysOfWeek", daysOfWeek);
    }

    /** The era name and year of a month from the era table, e.g. 2019-05 gives "令和1"; "" if none. */
    private String era(LocalDate month) throws JSONException {
        String era = "";
        for (int i = 0; i < gengo.length(); i++) {
            JSONObject g = gengo.getJSONObject(i);
            int beginYear = g.getInt("begin_year");
            if (beginYear * 12 + g.getInt("begin_month") <= month.getYear() * 12 + month.getMonthValue()) {
                era = g.getString("wareki") + (month.getYear() - beginYear + 1);
            }
        }
        return era;
    }

    /** The work with its calendar settings, the computed calendar among them. */
    String updateWork(String workInfo, String settings) {
        try {
            JSONObject calendarSettings = new JSONObject(settings);
            calendarSettings.put("calendarDetail", compute(calendarSettings));
            JSONObject work = new JSONObject(workInfo);
            detailSettings(work).put("calendarSettings", calendarSettings);
            return work.toString();
        } catch (JSONException | RuntimeException e) {
            return null;
        }
    }

    /** The work with its disc-label settings. */
    static String updateDiscLabel(String workInfo, String settings) {
        try {
            JSONObject work = new JSONObject(workInfo);
            detailSettings(work).put("discLabelSettings", new JSONObject(settings));
            return work.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONObject detailSettings(JSONObject work) throws JSONException {
        JSONObject workSettings = work.getJSONObject("workSettings");
        JSONObject detail = workSettings.optJSONObject("detailSettings");
        if (detail == null) {
            detail = new JSONObject();
            workSettings.put("detailSettings", detail);
        }
        return detail;
    }
}
