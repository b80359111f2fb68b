/*
 * Runtime-readable annotation carrying a table name, empty by default.
 */
package mg.dao.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    public String name() default "";
}
