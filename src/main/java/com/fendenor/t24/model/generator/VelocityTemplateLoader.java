package com.fendenor.t24.model.generator;

import com.fendenor.t24.exceptions.LoadTemplateException;

import org.apache.velocity.Template;

/**
 * Generators take a loader, so where templates come from can change without changing the
 * generators.
 */
public interface VelocityTemplateLoader {

    /**
     * This method loads a velocity template from a resource location
     * @param templateName The name of the template (along with extension) to load
     * @return the loaded template
     * @throws LoadTemplateException If there is problem loading the template i.e doesn't exists, cannot be opened, etc.
     */
    public Template loadTemplate(String templateName) throws LoadTemplateException;
}
