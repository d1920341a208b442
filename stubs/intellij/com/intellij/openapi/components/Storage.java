// Stand-in for the IntelliJ Platform: @Storage, written from the plug-in's call sites.
package com.intellij.openapi.components;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Storage {
    String value() default "";

    String file() default "";

    RoamingType roamingType() default RoamingType.DEFAULT;

    boolean deprecated() default false;
}
