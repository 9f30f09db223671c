package jp.co.fenrovex.bsd.ad.sdk.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Setting item annotation class to be stored and the save key.
 *
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface SaveDevice {
    /*
     * Storage key.
     */
    String key();

    /*
     * Default value for the int type.
     */
    int defInt() default -1;

    /*
     * Default value for the long type.
     */
    long defLong() default -1L;

    /*
     * Default value for the float type.
     */
    float defFloat() default 0.0f;

    /*
     * Default value for the boolean type.
     */
    boolean defBoolean() default false;
}
