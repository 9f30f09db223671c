/*
 * Copies printer settings between objects by reflection and supplies reflection helpers that
 * PrinterPreferencesUtil also uses. copyFields sets four properties through Printer setters, then
 * copyAnnotatedFields walks every SaveDevice or SaveFunction field of the source. For each one it
 * finds a same-named field in the target's class hierarchy and deep-copies the value. Storable
 * values are assigned directly, arrays are rebuilt element by element, and nested objects are
 * rebuilt with getInstance and copied recursively. getAllFields and getInstance are
 * package-private, so the preferences code shares the same field order and object creation.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util;

import welraria.Printer;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveDevice;
import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveFunction;

public class PrinterUtil {

    public static void copyFields(Printer from, Printer to) {
        to.setDeviceCategory(from.getDeviceCategory());
        to.setIpAddress(from.getIpAddress());
        to.setMacAddress(from.getMacAddress());
        to.setModelName(from.getModelName());
        copyAnnotatedFields(from, to);
    }

    /**
     * Fields are matched by name only, so source and target may be different classes, and a field
     * missing from the target is skipped. Both annotation kinds are always copied.
     */
    static void copyAnnotatedFields(Object from, Object to) {
        for (Field field : PrinterUtil.getAllFields(from.getClass())) {
            if (field.getAnnotation(SaveDevice.class) != null ||
                    field.getAnnotation(SaveFunction.class) != null) {
                field.setAccessible(true);
                Field dstField = getDeclaredField(to, field.getName());
                if (dstField == null) {
                    continue;
                }
                dstField.setAccessible(true);
                Class<?> fieldType = field.getType();
                Object value = getValue(from, field);
                try {
                    // Strings and boxed values are immutable, so sharing the reference is enough.
                    // The branches below give the target its own array objects.
                    if (value == null || isPrimitiveType(fieldType)) {
                        // フィールドの値がnull、もしくはプリミティブ値の場合はそのまま代入
                        dstField.set(to, value);
                    } else if (fieldType.isArray()) {
                        int length = Array.getLength(value);
                        if (length == -1) {
                            continue;
                        }
                        Class<?> arrayType = fieldType.getComponentType();
                        // Array.get boxes each primitive item, which is then unboxed into a new
                        // array of the same component type.
                        if (arrayType.equals(boolean.class)) {
                            boolean[] array = new boolean[length];
                            for (int i = 0; i < length; i++) {
                                array[i] = ((Boolean) Array.get(value, i)).booleanValue();
                            }
                            dstField.set(to, array);
                        } else if (arrayType.equals(Boolean.class)) {
                            Boolean[] array = new Boolean[length];
                            for (int i = 0; i < length; i++) {
                                array[i] = (Boolean) Array.get(value, i);
                            }
                            dstField.set(to, array);
                        } else if (arrayType.equals(float.class)) {
                            float[] array = new float[length];
                            for (int i = 0; i < length; i++) {
                                array[i] = ((Float) Array.get(value, i)).floatValue();
                            }
                            dstField.set(to, array);
                        } else if (arrayType.equals(Float.class)) {
                            Float[] array = new Float[length];
                            for (int i = 0; i < length; i++) {
                                array[i] = (Float) Array.get(value, i);
                            }
                            dstField.set(to, array);
                        } else if (arrayType.equals(int.class)) {
                            int[] array = new int[length];
                            for (int i = 0; i < length; i++) {
                                array[i] = ((Integer) Array.get(value, i)).intValue();
                            }
                            dstField.set(to, array);
                        } else if (arrayType.equals(Integer.class)) {
                            Integer[] array = new Integer[length];
                            for (int i = 0; i < length; i++) {
                                array[i] = (Integer) Array.get(value, i);
                            }
                            dstField.set(to, array);
                        } else if (arrayType.equals(long.class)) {
                            long[] array = new long[length];
                            for (int i = 0; i < length; i++) {
                                array[i] = ((Long) Array.get(value, i)).longValue();
                            }
                            dstField.set(to, array);
                        } else if (arrayType.equals(Long.class)) {
                            Long[] array = new Long[length];
                            for (int i = 0; i < length; i++) {
                                array[i] = (Long) Array.get(value, i);
                            }
                            dstField.set(to, array);
                        } else if (arrayType.equals(String.class)) {
                            String[] array = new String[length];
                            for (int i = 0; i < length; i++) {
                                array[i] = (String) Array.get(value, i);
                            }
                            dstField.set(to, array);
                        } else {
                            // Each non-null element is a new instance, filled from the matching
                            // source element. Null elements stay null.
                            Object[] array = (Object[]) Array.newInstance(arrayType, length);
                            for (int i = 0; i < array.length; i++) {
                                Object element = Array.get(value, i);
                                if (element == null) {
                                    continue;
                                }
                                array[i] = PrinterUtil.getInstance(arrayType);
                                PrinterUtil.copyAnnotatedFields(element, array[i]);
                            }
                            dstField.set(to, array);
                        }
                    } else {
                        // The new instance has the declared field type, not the runtime type of
                        // value, and only its annotated fields are copied.
                        Object obj = getInstance(fieldType);
                        copyAnnotatedFields(value, obj);
                        dstField.set(to, obj);
                    }
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    Mes.e(e.toString());
                }
            }
        }
    }

    /**
     * Picks the first declared constructor with no parameters, private ones included thanks to
     * setAccessible. A class without one raises IllegalStateException, while a constructor that
     * fails is logged and null is returned.
     */
    static Object getInstance(Class<?> clazz) {
        Constructor<?> con = null;
        for (Constructor<?> constructor : clazz.getDeclaredConstructors()) {
            if (constructor.getParameterTypes().length == 0) {
                con = constructor;
                break;
            }
        }
        if (con == null) {
            throw new IllegalStateException("no argument constructor is required " + clazz.toString());
        }
        con.setAccessible(true);
        Object obj = null;
        try {
            obj = con.newInstance();
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            Mes.e(e.toString());
        }
        return obj;
    }

    /**
     * Collects declared fields from clazz up through each superclass, subclass fields first,
     * static and private ones included. For B extending A, the list holds B's fields, then A's
     * fields, then those of A's superclasses.
     */
    static List<Field> getAllFields(Class<?> clazz) {
        List<Field> fieldList = new ArrayList<>();
        for (; clazz != null; clazz = clazz.getSuperclass()) {
            fieldList.addAll(Arrays.asList(clazz.getDeclaredFields()));
        }
        return fieldList;
    }

    /**
     * Searches obj's class and then its superclasses for a field called name, returning the first
     * match, or null once the hierarchy runs out.
     */
    private static Field getDeclaredField(Object obj, String name) {
        Class<?> clazz = obj.getClass();
        Field field = null;
        while (clazz != null) {
            try {
                field = clazz.getDeclaredField(name);
                if (field != null) {
                    return field;
                }
            } catch (NoSuchFieldException e) {
                clazz = clazz.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Returns the field's value on obj, or null when the value is null or cannot be read. A read
     * failure prints a stack trace.
     */
    private static Object getValue(Object obj, Field field) {
        Class<?> clazz = obj.getClass();
        Object value = null;
        while (clazz != null) {
            try {
                value = field.get(obj);
                if (value != null) {
                    return value;
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            clazz = clazz.getSuperclass();
        }
        return null;
    }

    /**
     * Lists the storable kinds shared with the preferences code: boolean, float, int and long,
     * each primitive or boxed, plus String.
     */
    private static boolean isPrimitiveType(Class<?> type) {
        if (type.equals(boolean.class) || type.equals(Boolean.class)) {
            return true;
        } else if (type.equals(float.class) || type.equals(Float.class)) {
            return true;
        } else if (type.equals(int.class) || type.equals(Integer.class)) {
            return true;
        } else if (type.equals(long.class) || type.equals(Long.class)) {
            return true;
        } else if (type.equals(String.class)) {
            return true;
        }
        return false;
    }
}
