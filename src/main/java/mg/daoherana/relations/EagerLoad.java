package mg.daoherana.relations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime for reflection; names the relations that every query of the model loads
 * eagerly.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EagerLoad {
    /**
     * Each entry must match a relationName declared for the model, as "comments" does.
     */
    String[] value();
}
