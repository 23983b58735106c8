/*
 * Stand-in for the maker's JDBC helper library (upm.commons.jdbc), which no registry serves:
 * names the table an entity class is read from.
 */
package upm.commons.jdbc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
    String name();
}
