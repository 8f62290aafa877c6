// React Native stand-in (see README).
package com.facebook.react.uimanager.annotations;

public @interface ReactProp {
    String name();
}
