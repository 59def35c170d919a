// Stand-in for App Inventor's component runtime, which the host brings when it loads the extension.
package com.google.appinventor.components.annotations;

public @interface SimpleProperty {
	PropertyCategory category() default PropertyCategory.BEHAVIOR;
	String description() default "";
}
