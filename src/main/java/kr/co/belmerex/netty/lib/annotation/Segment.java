/*
 * Marks a field with a size, a location, a value type and a string flag, kept at runtime so
 * reflection can read them; each defaults to zero, INT or false.
 */
package kr.co.belmerex.netty.lib.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
* - Segment 용 Annotation
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Segment {
    int size() default 0;
    int location() default 0;
    Type type() default Type.INT;
    boolean isString() default false;

    enum Type {
        INT, CHAR, SHORT, BYTE, LONG, HEX, IP
    }
}
