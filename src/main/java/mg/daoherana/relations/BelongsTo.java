/*
 * A repeatable annotation, kept at runtime, for types; it names a related DaoHerana model class,
 * two key getters and a relation name, all as strings.
 */
package mg.daoherana.relations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import mg.daoherana.DaoHerana;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(BelongsToContainer.class)
public @interface BelongsTo {

  Class<? extends DaoHerana> model();

  String parentKeyGetter();

  String foreignKeyGetter();

  String relationName();
}
