/*
 * Runtime-readable field annotation giving the field's column name, empty by default, and whether
 * the column is the primary key.
 */
package mg.dao.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    public String name() default "";
    public boolean isPK() default false;
}
