/*
 * Renders the REST resource class for one service from the JavaRestResource.vm Velocity template.
 * Besides the resource name, it gives the template the representation and proxy adaptor class
 * names, built by the same rules as the generators that write those classes, so the names match.
 * Output goes to the caller's writer or to a file under the resource package directory.
 */
package com.fendenor.t24.model.generator.rest;

import com.fendenor.t24.exceptions.LoadTemplateException;
import com.fendenor.t24.model.data.ServiceDescriptor;
import com.fendenor.t24.model.generator.ServiceGenerator;
import com.fendenor.t24.model.generator.VelocityTemplateLoader;

import java.io.Writer;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

public class JavaRestResourceGenerator extends ServiceGenerator {
	private static final String TEMPLATE = "JavaRestResource.vm";
	private Template template;

	public JavaRestResourceGenerator(VelocityTemplateLoader loader) throws LoadTemplateException {
		template = loader.loadTemplate(TEMPLATE);
	}

	@Override
	public void generate(ServiceDescriptor service, Writer w) {
		VelocityContext ctx = new VelocityContext(); 
		try{
			String resourceName = service.getName(); 
			String dataClassName = service.getName().replace("Resource", "");
			String representationName = dataClassName + "Representation";
			String proxyAdaptorName = dataClassName + "RestProxyAdaptor";
			ctx.put("resource", service);
			ctx.put("resourceName", resourceName);
			ctx.put("representationName", representationName);
			ctx.put("proxyAdaptorName", proxyAdaptorName);
			// pathName and dataFieldName hold the same lower-cased data class name, for example
			// "customer" for "CustomerResource".
			ctx.put("pathName", dataClassName.toLowerCase());
			ctx.put("dataClassName", dataClassName);
			ctx.put("dataFieldName", dataClassName.toLowerCase());

			if (w == null) {
				String dirName = "./src/generated/rest//" + service.getRestResourcePackageDirectory();
				// Unlike the other generators here, the file is named after the full resource
				// name, for example "CustomerResource.java".
				String apiFileName = resourceName + ".java";            	
				w = createWriter(dirName, apiFileName);
			}
			System.out.println("Merging Template - JavaRestResourceGenerator: JavaRestResource.vm");
			// The writer is closed in finally even when it was passed in; errors are printed and
			// rethrown unchecked.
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
