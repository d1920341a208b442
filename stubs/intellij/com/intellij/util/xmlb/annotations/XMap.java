// Stand-in for the IntelliJ Platform: @XMap (settings serialization hint), written from the plug-in's call sites.
package com.intellij.util.xmlb.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface XMap {
    String propertyElementName() default "";

    String entryTagName() default "entry";

    String keyAttributeName() default "key";

    String valueAttributeName() default "value";
}
