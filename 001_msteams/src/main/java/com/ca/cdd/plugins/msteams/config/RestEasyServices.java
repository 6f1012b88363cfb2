/*
 * Declares the JAX-RS application rooted at /api, under which the controllers' paths sit.
 */
package com.ca.cdd.plugins.msteams.config;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

@ApplicationPath("/api")
public class RestEasyServices extends Application {

}
