/*
 * Writes fields marked with SaveDevice or SaveFunction into SharedPreferences and reads them back,
 * walking each object's class hierarchy through PrinterUtil.getAllFields. Saving recurses from the
 * object down. Boolean, float, int, long and String values are written under the joined key path,
 * arrays store their length plus one entry per index, and any other field type is descended into
 * through its own annotated fields. Loading follows the same key scheme, creating nested objects
 * and arrays through PrinterUtil.getInstance and falling back to the annotation's defaults when a
 * key is absent. A bit flag chooses which annotations saving honours, while loading always honours
 * both.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util;

import android.content.SharedPreferences;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveDevice;
import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveFunction;

/**
 * {@link SaveDevice}又は{@link SaveFunction}アノテーションの付いたフィールドの値を
 * SharedPreferencesに一括で保存・復元します。
 */
public class PrinterPreferencesUtil {
    /**
     * Suffix for the key that records an array's length. An array field keyed "modes" stores its
     * length at "modes_array_length" and its items at "modes0", "modes1", and so on.
     */
    private static final String PREF_ARRAY_LENGTH = "_array_length";

    /**
     * オブジェクトの{@link SaveDevice}及び{@link SaveFunction}が付いたフィールドをSharedPreferencesに保存します。
     *
     * @param prefs   設定値を保存するSharedPreferences
     * @param printer 保存するオブジェクト
     */
    public static void save(SharedPreferences prefs, Object printer) {
        if (prefs == null || printer == null) {
            throw new IllegalArgumentException("prefs and printer cannot be null");
        }
        // Flag 3 sets both bits, so a field's SaveDevice key is used first and its SaveFunction
        // key is used only when SaveDevice is absent.
        SharedPreferences.Editor editor = prefs.edit();
        // 1: SaveDevice, 2: SaveFunction
        save(editor, "", printer.getClass(), printer, 3);
        // Fields whose access fails are logged and skipped inside the walk, so apply() still
        // writes every other collected value in one batch.
        editor.apply();
    }

    /**
     * オブジェクトの{@link SaveFunction}が付いたフィールドのみをSharedPreferencesに保存します。
     *
     * @param prefs   設定値を保存するSharedPreferences
     * @param printer 保存するオブジェクト
     */
    public static void saveFunctionSettings(SharedPreferences prefs, Object printer) {
        if (prefs == null || printer == null) {
            throw new IllegalArgumentException("prefs and printer cannot be null");
        }
        SharedPreferences.Editor editor = prefs.edit();
        // Flag 2 leaves the SaveDevice bit clear, so only SaveFunction fields are written. Because
        // the flag is passed down the recursion, objects nested under those fields are also
        // limited to their SaveFunction fields.
        save(editor, "", printer.getClass(), printer, 2);
        editor.apply();
    }

    /**
     * Recursive worker, where prefix is the key path built so far. When clazz is one of the
     * storable types, instance itself is written under prefix. Otherwise each annotated field of
     * instance is visited and extends prefix with its key.
     */
    private static void save(SharedPreferences.Editor editor, String prefix, Class<?> clazz, Object instance, int flag) {
        if (clazz == null || instance == null) {
            throw new IllegalArgumentException();
        }
        String key;
        // clazz is the declared field type for plain fields but the runtime class for array
        // elements, so an Object[] item holding an Integer is still stored as an int.
        if (clazz.equals(boolean.class) || clazz.equals(Boolean.class)) {
            editor.putBoolean(prefix, (Boolean) instance);
        } else if (clazz.equals(float.class) || clazz.equals(Float.class)) {
            editor.putFloat(prefix, (Float) instance);
        } else if (clazz.equals(int.class) || clazz.equals(Integer.class)) {
            editor.putInt(prefix, (Integer) instance);
        } else if (clazz.equals(long.class) || clazz.equals(Long.class)) {
            editor.putLong(prefix, (Long) instance);
        } else if (clazz.equals(String.class)) {
            editor.putString(prefix, (String) instance);
        } else {
            for (Field field : PrinterUtil.getAllFields(clazz)) {
                SaveDevice save = null;
                SaveFunction function = null;
                // Bit 1 enables SaveDevice and bit 2 enables SaveFunction. If a field carries both
                // annotations and bit 1 is set, the SaveDevice key wins.
                if ((flag & 1) != 0) {
                    save = field.getAnnotation(SaveDevice.class);
                }
                if (save != null) {
                    key = save.key();
                } else if ((flag & 2) != 0) {
                    function = field.getAnnotation(SaveFunction.class);
                    if (function != null) {
                        key = function.key();
                    } else {
                        continue;
                    }
                } else {
                    continue;
                }
                field.setAccessible(true);
                Class<?> fieldClass = field.getType();
                try {
                    if (fieldClass.isArray()) {
                        Object array = field.get(instance);
                        // A null array writes nothing, not even a length, so load later leaves
                        // that field untouched.
                        if (array == null) {
                            continue;
                        }
                        int length = Array.getLength(array);
                        editor.putInt(prefix + key + PREF_ARRAY_LENGTH, length);
                        for (int i = 0; i < length; i++) {
                            Object value = Array.get(array, i);
                            // Null items are skipped but still counted in the stored length, so
                            // load reads their keys and gets defaults.
                            if (value != null) {
                                save(editor, prefix + key + String.valueOf(i), value.getClass(), value, flag);
                            }
                        }
                    } else {
                        Object value = field.get(instance);
                        if (value != null) {
                            // Keys are joined with no separator. A nested object field keyed
                            // "tray" whose own field is keyed "size" is stored under "traysize".
                            save(editor, prefix + key, fieldClass, value, flag);
                        }
                    }
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    // The exception text goes to Mes.e, and only this field is skipped.
                    Mes.e(e.toString());
                }
            }
        }
    }

    /**
     * SharedPreferencesからオブジェクトのアノテーション付きフィールドに値を読み込みます。
     *
     * @param prefs   設定値が保存されているSharedPreferences
     * @param printer 設定値を読み込むオブジェクト
     */

    public static void load(SharedPreferences prefs, Object printer) {
        if (prefs == null || printer == null) {
            throw new IllegalArgumentException("prefs and printer cannot be null");
        }
        load(prefs, "", printer);
    }

    /**
     * Reads the annotated fields of instance under prefix, recursing into nested objects and
     * object arrays with the extended prefix. Unlike save, it takes no flag and honours both
     * annotations.
     */
    public static void load(SharedPreferences prefs, String prefix, Object instance) {
        if (instance == null) {
            throw new IllegalArgumentException();
        }
        for (Field field : PrinterUtil.getAllFields(instance.getClass())) {
            String key;
            boolean defaultBoolVal = false;
            float defaultFloatVal = 0;
            int defaultIntVal = 0;
            // SaveDevice takes priority over SaveFunction for both the key and the defaults,
            // matching the key that save picks when both flag bits are set.
            SaveDevice save = field.getAnnotation(SaveDevice.class);
            if (save != null) {
                key = save.key();
                defaultBoolVal = save.defBoolean();
                defaultFloatVal = save.defFloat();
                defaultIntVal = save.defInt();
            } else {
                SaveFunction function = field.getAnnotation(SaveFunction.class);
                if (function != null) {
                    key = function.key();
                    defaultBoolVal = function.defBoolean();
                    defaultFloatVal = function.defFloat();
                    defaultIntVal = function.defInt();
                } else {
                    continue;
                }
            }
            field.setAccessible(true);
            Class<?> fieldType = field.getType();
            try {
                if (fieldType.equals(boolean.class)) {
                    field.setBoolean(instance, prefs.getBoolean(prefix + key, defaultBoolVal));
                } else if (fieldType.equals(Boolean.class)) {
                    field.set(instance, prefs.getBoolean(prefix + key, defaultBoolVal));

                } else if (fieldType.equals(float.class)) {
                    field.setFloat(instance, prefs.getFloat(prefix + key, defaultFloatVal));
                } else if (fieldType.equals(Float.class)) {
                    field.set(instance, prefs.getFloat(prefix + key, defaultFloatVal));
                } else if (fieldType.equals(int.class)) {
                    field.setInt(instance, prefs.getInt(prefix + key, defaultIntVal));
                } else if (fieldType.equals(Integer.class)) {
                    field.set(instance, prefs.getInt(prefix + key, defaultIntVal));
                } else if (fieldType.equals(long.class)) {
                    // The annotations supply no long default here, so a missing long key yields -1
                    // and a missing String key yields null.
                    field.setLong(instance, prefs.getLong(prefix + key, -1));
                } else if (fieldType.equals(Long.class)) {
                    field.set(instance, prefs.getLong(prefix + key, -1));
                } else if (fieldType.equals(String.class)) {
                    field.set(instance, prefs.getString(prefix + key, null));
                } else if (fieldType.isArray()) {
                    // -1 stands for a missing length key, and the field then keeps whatever value
                    // it already had.
                    int length = prefs.getInt(prefix + key + PREF_ARRAY_LENGTH, -1);
                    if (length == -1) {
                        continue;
                    }
                    Class<?> arrayType = fieldType.getComponentType();
                    if (arrayType.equals(boolean.class)) {
                        boolean[] array = new boolean[length];
                        for (int i = 0; i < length; i++) {
                            array[i] = prefs.getBoolean(prefix + key + String.valueOf(i), defaultBoolVal);
                        }
                        field.set(instance, array);
                    } else if (arrayType.equals(Boolean.class)) {
                        Boolean[] array = new Boolean[length];
                        for (int i = 0; i < length; i++) {
                            array[i] = prefs.getBoolean(prefix + key + String.valueOf(i), defaultBoolVal);
                        }
                        field.set(instance, array);
                    } else if (arrayType.equals(float.class)) {
                        float[] array = new float[length];
                        for (int i = 0; i < length; i++) {
                            array[i] = prefs.getFloat(prefix + key + String.valueOf(i), defaultFloatVal);
                        }
                        field.set(instance, array);
                    } else if (arrayType.equals(Float.class)) {
                        Float[] array = new Float[length];
                        for (int i = 0; i < length; i++) {
                            array[i] = prefs.getFloat(prefix + key + String.valueOf(i), defaultFloatVal);
                        }
                        field.set(instance, array);
                    } else if (arrayType.equals(int.class)) {
                        int[] array = new int[length];
                        for (int i = 0; i < length; i++) {
                            array[i] = prefs.getInt(prefix + key + String.valueOf(i), defaultIntVal);
                        }
                        field.set(instance, array);
                    } else if (arrayType.equals(Integer.class)) {
                        Integer[] array = new Integer[length];
                        for (int i = 0; i < length; i++) {
                            array[i] = prefs.getInt(prefix + key + String.valueOf(i), defaultIntVal);
                        }
                        field.set(instance, array);
                    } else if (arrayType.equals(long.class)) {
                        long[] array = new long[length];
                        for (int i = 0; i < length; i++) {
                            array[i] = prefs.getLong(prefix + key + String.valueOf(i), -1);
                        }
                        field.set(instance, array);
                    } else if (arrayType.equals(Long.class)) {
                        Long[] array = new Long[length];
                        for (int i = 0; i < length; i++) {
                            array[i] = prefs.getLong(prefix + key + String.valueOf(i), -1);
                        }
                        field.set(instance, array);
                    } else if (arrayType.equals(String.class)) {
                        String[] array = new String[length];
                        for (int i = 0; i < length; i++) {
                            array[i] = prefs.getString(prefix + key + String.valueOf(i), null);
                        }
                        field.set(instance, array);
                    } else {
                        // Elements of any other component type are each created with a no-argument
                        // constructor and filled recursively from keys such as "trays0size". This
                        // happens even at indexes that were null when saved.
                        Object[] array = (Object[]) Array.newInstance(arrayType, length);
                        for (int i = 0; i < array.length; i++) {
                            array[i] = PrinterUtil.getInstance(arrayType);
                            load(prefs, prefix + key + String.valueOf(i), array[i]);
                        }
                        field.set(instance, array);
                    }
                } else {
                    // Any other type is treated as a nested object. A fresh instance is built,
                    // filled and assigned, replacing the field's current object even when none of
                    // its keys exist.
                    Object value = PrinterUtil.getInstance(fieldType);
                    load(prefs, prefix + key, value);
                    field.set(instance, value);
                }
            } catch (IllegalAccessException | IllegalArgumentException e) {
                Mes.e(e.toString());
            }
        }
    }
}
