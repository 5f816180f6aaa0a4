package app.main.net;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a Retrofit service method: ResponseConverterFactory answers it with a new instance of
 * {@link #value()} (a retrofit2.Converter of the response body), made with the one-String
 * constructor when {@link #arg0()} is not empty.
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ResultConverter {
    Class<?> value();

    String arg0() default "";
}
