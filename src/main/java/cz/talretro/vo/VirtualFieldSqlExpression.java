package cz.talretro.vo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Virtualni vlastnost value objektu pocitana v SQL: vyraz, ve kterem {@code {a}.} oznacuje
 * alias tabulky value objektu.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface VirtualFieldSqlExpression {

    // Read by reflection at run time, so retention must stay RUNTIME. Every {a}. in the expression
    // stands for the alias of the value object's table.
    String value();
}
