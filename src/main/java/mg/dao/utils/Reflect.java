package mg.dao.utils;

import java.lang.reflect.Field;
import java.util.ArrayList;

import mg.dao.annotation.Column;
import mg.dao.annotation.Table;

public class Reflect {
    /**
     * Only the fields declared by the model's own class that carry Column, in declaration order.
     */
    public Field[] getColonnes(Object model) {
        ArrayList<Field> colonnes = new ArrayList<>();

        // getDeclaredFields leaves out inherited fields, so Column fields of a superclass never
        // count as columns.
        for (Field field : model.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(Column.class)) {
                colonnes.add(field);
            }
        }

        return colonnes.toArray(new Field[0]);
    }

    /**
     * The Column's name, or the field's own name when the Column leaves it empty.
     */
    public String getColonneName(Field field) {
        // getAnnotation gives null without Column, so a field that lacks it throws here.
        String name = field.getAnnotation(Column.class).name();
        return name.isEmpty() ? field.getName() : name;
    }

    public boolean isPK(Field field) {
        return field.getAnnotation(Column.class).isPK();
    }

    /**
     * The Table's name, or the class's simple name when it has no Table or an empty name.
     */
    public String getTableName(Object model) {
        Table table = model.getClass().getAnnotation(Table.class);
        if (table == null || table.name().isEmpty()) {
            // For a nested class the simple name has no outer prefix: Tag, not DaoHeranaTest$Tag.
            return model.getClass().getSimpleName();
        }
        return table.name();
    }
}
