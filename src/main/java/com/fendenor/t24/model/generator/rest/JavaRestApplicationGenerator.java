/*
 * Renders one Java source file per service descriptor from the JavaRestApplication.vm Velocity
 * template. The template is loaded once in the constructor. Each generate call derives class names
 * from the service name and puts them in a fresh context. It then takes the given writer or one
 * from createWriter, merges the template into it, and closes it.
 */
package com.fendenor.t24.model.generator.rest;

import com.fendenor.t24.exceptions.LoadTemplateException;
import com.fendenor.t24.model.data.ServiceDescriptor;
import com.fendenor.t24.model.generator.ServiceGenerator;
import com.fendenor.t24.model.generator.VelocityTemplateLoader;

import java.io.Writer;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

public class JavaRestApplicationGenerator extends ServiceGenerator {
	private static final String TEMPLATE = "JavaRestApplication.vm";
	private Template template;

	public JavaRestApplicationGenerator(VelocityTemplateLoader loader) throws LoadTemplateException {
		template = loader.loadTemplate(TEMPLATE);
	}

	@Override
	public void generate(ServiceDescriptor service, Writer w) {
		VelocityContext ctx = new VelocityContext(); 
		try{
			String resourceName = service.getName(); 
			// String.replace drops every occurrence of "Resource", not just a suffix:
			// "CustomerResource" gives "Customer", so the application class becomes
			// "CustomerApplication".
			String dataClassName = service.getName().replace("Resource", "");
			String applicationName = dataClassName + "Application";
			ctx.put("resource", service);
			ctx.put("resourceName", resourceName);
			ctx.put("applicationName", applicationName);
			ctx.put("dataClassName", dataClassName);

			if (w == null) {
				String dirName = "./src/generated/rest//" + service.getRestApplicationPackageDirectory();
				String apiFileName = applicationName + ".java";            	
				w = createWriter(dirName, apiFileName);
			}

			System.out.println("Merging Template - JavaRestApplicationGenerator: JavaRestApplication.vm");
			// The finally block closes the writer even when the caller passed it in. Any failure
			// is printed and then rethrown unchecked.
			try {
				template.merge(ctx, w);
			} finally {
				w.close();
			}
			System.out.println("Done");
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

}
