/*
 * Java wraps repeated BelongsTo annotations in this container, so its runtime retention and type
 * target match BelongsTo's.
 */
package mg.daoherana.relations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface BelongsToContainer {
    BelongsTo[] value();
}
