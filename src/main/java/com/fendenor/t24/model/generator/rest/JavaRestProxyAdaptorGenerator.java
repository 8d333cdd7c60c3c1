/*
 * Renders the REST proxy adaptor class for one service from the JavaRestProxyAdaptor.vm Velocity
 * template. The constructor loads the template once. generate fills a fresh context with names
 * derived from the service name and with the matching class descriptor. It then merges into the
 * caller's writer, or into one from createWriter under the REST adaptor package directory, and
 * closes that writer afterwards.
 */
package com.fendenor.t24.model.generator.rest;

import com.fendenor.t24.exceptions.LoadTemplateException;
import com.fendenor.t24.model.data.ClassDefDescriptor;
import com.fendenor.t24.model.data.ServiceDescriptor;
import com.fendenor.t24.model.generator.ServiceGenerator;
import com.fendenor.t24.model.generator.VelocityTemplateLoader;

import java.io.Writer;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

public class JavaRestProxyAdaptorGenerator extends ServiceGenerator {
	private static final String TEMPLATE = "JavaRestProxyAdaptor.vm";
	private Template template;

	public JavaRestProxyAdaptorGenerator(VelocityTemplateLoader loader) throws LoadTemplateException {
		template = loader.loadTemplate(TEMPLATE);
	}

	@Override
	public void generate(ServiceDescriptor service, Writer w) {
		VelocityContext ctx = new VelocityContext(); 
		try{
			String resourceName = service.getName(); 
			String dataClassName = service.getName().replace("Resource", "");
			String proxyAdaptorName = dataClassName + "RestProxyAdaptor";
			ctx.put("resource", service);
			ctx.put("resourceName", resourceName);
			ctx.put("proxyAdaptorName", proxyAdaptorName);
			ctx.put("dataClassName", dataClassName);
			// For "CustomerResource", dataFieldName is "customer" and application is "CUSTOMER";
			// both use the default locale's case rules.
			ctx.put("dataFieldName", dataClassName.toLowerCase());
			ctx.put("application", dataClassName.toUpperCase());

			// Picks the class descriptor whose name exactly equals the data class name. If several
			// match, the last one wins; if none match, "classDescriptor" is never put in the
			// context.
			for(ClassDefDescriptor classDefDescriptor : service.getClassDefDescriptors()){
				if(classDefDescriptor.getName().equals(dataClassName)){
					ctx.put("classDescriptor", classDefDescriptor);            		
				}
			}

			if (w == null) {
				String dirName = "./src/generated/rest//" + service.getRestAdaptorPackageDirectory();
				String apiFileName = proxyAdaptorName + ".java";            	
				w = createWriter(dirName, apiFileName);
			}
			System.out.println("Merging Template - JavaRestProxyAdaptorGenerator: JavaRestProxyAdaptor.vm");
			// The writer is closed even if the caller supplied it, and any exception is printed
			// and rethrown as a RuntimeException.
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
