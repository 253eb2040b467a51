// Stand-in for the Realtime Database's @IgnoreExtraProperties (see FirebaseDatabase): stored
// properties the class has no field for are skipped when reading it (this stand-in always skips them).
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
