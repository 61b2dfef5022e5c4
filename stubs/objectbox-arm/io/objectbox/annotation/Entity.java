// Stand-in for ObjectBox (io.objectbox:objectbox-java), used only on Arm Linux hosts, where its native
// library is not served (see README.md, stubs/ section).
package io.objectbox.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a class whose objects are stored. */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface Entity {
}
