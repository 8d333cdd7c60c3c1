/*
 * Renders the REST representation class for one service from the JavaRestRepresentation.vm
 * Velocity template. The template is loaded once. Each call builds a fresh context of names
 * derived from the service name, plus the class descriptor named like the data class. The result
 * is merged into the caller's writer or into one from createWriter under the representation
 * package directory.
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

public class JavaRestRepresentationGenerator extends ServiceGenerator {
	private static final String TEMPLATE = "JavaRestRepresentation.vm";
	private Template template;

	public JavaRestRepresentationGenerator(VelocityTemplateLoader loader) throws LoadTemplateException {
		template = loader.loadTemplate(TEMPLATE);
	}

	@Override
	public void generate(ServiceDescriptor service, Writer w) {
		VelocityContext ctx = new VelocityContext(); 
		try{
			String resourceName = service.getName(); 
			// "OrderResource" yields data class "Order" and representation "OrderRepresentation".
			// replace removes every "Resource" in the name, not only a trailing one.
			String dataClassName = service.getName().replace("Resource", "");
			String representationName = dataClassName + "Representation";
			ctx.put("resource", service);
			ctx.put("resourceName", resourceName);
			ctx.put("representationName", representationName);
			ctx.put("dataClassName", dataClassName);
			ctx.put("dataFieldName", dataClassName.toLowerCase());
			ctx.put("application", dataClassName.toUpperCase());

			// The last descriptor whose name equals the data class wins; with no match, the
			// template sees no "classDescriptor" value.
			for(ClassDefDescriptor classDefDescriptor : service.getClassDefDescriptors()){
				if(classDefDescriptor.getName().equals(dataClassName)){
					ctx.put("classDescriptor", classDefDescriptor);            		
				}
			}

			if (w == null) {
				String dirName = "./src/generated/rest//" + service.getRestRepresentationPackageDirectory();
				String apiFileName = representationName + ".java";            	
				w = createWriter(dirName, apiFileName);
			}
			System.out.println("Merging Template - JavaRestRepresentationGenerator: JavaRestRepresentation.vm");
			// Closing in finally releases the writer on a merge failure too, including a writer
			// passed in by the caller.
			try {
				template.merge(ctx, w);
			} finally {
				w.close();
			}
			System.out.println("Done");
		} catch (Exception e) {
			// The error is printed, then wrapped unchecked, so generate never returns normally
			// after a failed merge.
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

}
