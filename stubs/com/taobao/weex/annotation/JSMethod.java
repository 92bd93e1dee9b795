/* A stand-in for the Weex SDK (no registry serves it here): only the members this app calls. */
package com.taobao.weex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A module method that JS may call; uiThread: run on the main thread, else on a worker. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSMethod {
    /**
     * Declares no alias member, unlike Weex's JSMethod, which has one.
     */
    boolean uiThread() default true;
}
