/*
 * Java wraps repeated HasMany annotations on one type in this container, which are read back
 * through value.
 */
package mg.daoherana.relations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface HasManyContainer {
    HasMany[] value();
}
