// Stand-in for the IntelliJ Platform: @XCollection (settings serialization hint), written from the plug-in's call sites.
package com.intellij.util.xmlb.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface XCollection {
    String propertyElementName() default "";

    String elementName() default "";

    String valueAttributeName() default "value";

    Class<?>[] elementTypes() default {};

    Style style() default Style.v1;

    enum Style { v1, v2 }
}
