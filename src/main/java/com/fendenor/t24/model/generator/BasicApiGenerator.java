/*
 * Renders one Velocity template once per operation of a service. The template is loaded once, when
 * the generator is built, and reused for every merge. generate walks the operations in list order
 * and hands each one to generateOperation. generateOperation fills a fresh context and merges it
 * into either the caller's writer or a writer it opens for that operation. Any failure is printed
 * and rethrown unchecked.
 */
package com.fendenor.t24.model.generator;

import com.fendenor.t24.exceptions.LoadTemplateException;
import com.fendenor.t24.model.data.OperationDescriptor;
import com.fendenor.t24.model.data.ServiceDescriptor;

import java.io.Writer;
import java.util.List;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

public class BasicApiGenerator extends ServiceGenerator{

    public static final String TEMPLATE = "BasicApi.vm";
    private Template template;
    
    public BasicApiGenerator(VelocityTemplateLoader loader) throws LoadTemplateException {
        // A loader failure propagates out of the constructor, so no instance exists without a
        // loaded template.
        this.template = loader.loadTemplate(TEMPLATE);
    }
    
    @Override
    public void generate(ServiceDescriptor serviceDescriptor, Writer writer) {
        List<OperationDescriptor> operations =
            serviceDescriptor.getOperations();

        for(OperationDescriptor operationDescriptor : operations) {
            generateOperation(serviceDescriptor, operationDescriptor, writer);

        }
        
    } 
    
    private void generateOperation(ServiceDescriptor service,
            OperationDescriptor operation, Writer writer) {

        // A new context per operation keeps argsName and argsValue from one stereotyped operation
        // out of the next operation's merge.
        VelocityContext ctx = new VelocityContext();

        String serviceName = service.getName();
        
        try{
            ctx.put("service",serviceName);
            ctx.put("classes",service.getClassDefDescriptors());
            ctx.put("operation", operation);
            // Only operations carrying this stereotype get argsName and argsValue, which joins the
            // parameter names with "@AM"; for other operations the template sees these keys unset.
            if (operation.stereotypeIsApplied("integrationFlowSupportable")) {
                ctx.put("argsName",
                        operation.getParamNamesAsStringForJBC("@AM"));
                ctx.put("argsValue", operation.getParamValuesAsStringForJBC());
            }
            
            // Without a writer, each operation gets its own file, e.g. service Acct with lower
            // name open gives Acct.open.b, closed after the merge; a supplied writer stays open
            // for the next operation.
            boolean ownWriter = writer == null;
            if(ownWriter) {
                // if writer is null (not provided by launcher), write to file
                String dirName = "./src/generated/t24service/JBCAPI/";
                String apiFileName = serviceName+"."+operation.getLowerName()+".b";
                writer = createWriter(dirName, apiFileName);
                
            }
            System.out.println("Merging Template - OperationApiGenerator: "+TEMPLATE);
            try {
                template.merge(ctx, writer);
            } finally {
                // The finally closes a self-opened writer even when the merge throws, while a
                // caller's writer is left open.
                if (ownWriter) writer.close();
            }
            System.out.println("Done");
        }catch(Exception e){
            e.printStackTrace();
            // Rethrowing unchecked ends the loop in generate, so operations after the failing one
            // are not generated.
            throw new RuntimeException(e);
        }
        
    }
}
