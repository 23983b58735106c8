/*
 * Stand-in for the maker's JDBC helper library (upm.commons.jdbc), which no registry serves:
 * maps an entity field to a column of its table.
 */
package upm.commons.jdbc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    String name();
}
