/*
 * Loads Velocity templates by path from a fixed directory that is relative to the process's
 * working directory.
 */
package com.fendenor.t24.model.generator;

import com.fendenor.t24.exceptions.LoadTemplateException;

import org.apache.velocity.Template;
import org.apache.velocity.app.Velocity;

public class TemplateOutsideJarLoader implements VelocityTemplateLoader {
    
    private static final String TEMPLATE_DIR = "./src/main/resources/velocity";

    @Override
    public Template loadTemplate(String templateName) throws LoadTemplateException{
        String pathToTemplate = TEMPLATE_DIR + "/" + templateName;
        try {
            // The static Velocity engine is initialised before every lookup.
            Velocity.init();
            return Velocity.getTemplate(pathToTemplate);
        } catch (Exception e) {
            // Any failure from initialising or looking up the template is reported with the full
            // path it tried.
            throw new LoadTemplateException("Cannot locate Velocity template: "+pathToTemplate);
        }
    }

}
