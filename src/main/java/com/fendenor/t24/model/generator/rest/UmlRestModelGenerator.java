/*
 * Renders an XML model file for one service from the UmlRestModel.vm Velocity template. It gives
 * the template the same derived names as the REST resource generator. It first makes the service
 * name end in "Resource", so services named either way produce the same data class name. Output
 * goes to the caller's writer or to an XML file under a fixed models directory.
 */
package com.fendenor.t24.model.generator.rest;

import com.fendenor.t24.exceptions.LoadTemplateException;
import com.fendenor.t24.model.data.ServiceDescriptor;
import com.fendenor.t24.model.generator.ServiceGenerator;
import com.fendenor.t24.model.generator.VelocityTemplateLoader;

import java.io.Writer;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

public class UmlRestModelGenerator extends ServiceGenerator {
	private static final String TEMPLATE = "UmlRestModel.vm";
	private Template template;

	public UmlRestModelGenerator(VelocityTemplateLoader loader) throws LoadTemplateException {
		template = loader.loadTemplate(TEMPLATE);
	}

	@Override
	public void generate(ServiceDescriptor service, Writer w) {
		VelocityContext ctx = new VelocityContext();
		try {
			String resourceName = service.getName();
			// "Customer" becomes "CustomerResource", while "CustomerResource" is kept as it is;
			// both then yield data class "Customer" and representation "CustomerRepresentation".
			if(!resourceName.endsWith("Resource")){
				resourceName = resourceName + "Resource";
			}
			
			String dataClassName = resourceName.replace("Resource", "");
			String representationName = dataClassName + "Representation";
			String proxyAdaptorName = dataClassName + "RestProxyAdaptor";
			ctx.put("resource", service);
			ctx.put("resourceName", resourceName);
			ctx.put("representationName", representationName);
			ctx.put("proxyAdaptorName", proxyAdaptorName);
			ctx.put("pathName", dataClassName.toLowerCase());
			ctx.put("dataClassName", dataClassName);
			ctx.put("dataFieldName", dataClassName.toLowerCase());

			if (w == null) {
				String dirName = "./src/generated//models";
				// The file name uses the service name before the suffix was added, so service
				// "Customer" writes "Customer.xml" even though resourceName is "CustomerResource".
				String apiFileName = service.getName() + ".xml";
				w = createWriter(dirName, apiFileName);
			}
			System.out.println("Merging Template - UmlRestModelGenerator: UmlRestModel.vm");
			try {
				// The writer is closed in finally whether or not the caller supplied it; a failure
				// is printed and rethrown unchecked.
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
