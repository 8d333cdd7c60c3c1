/*
 * Runs T24ApiGenerator.main on the Customer model as a command line would, with paths relative to
 * the working directory, and checks the files it writes under src/generated. With the model alone,
 * main writes one jBC subroutine per operation; a third argument of "RestModelGen" or
 * "RestSourcesGen" writes a REST model, or Java sources from such a model.
 * restSourcesFromRestModel chains two runs, passing the model written by the first to the second.
 * jbcApiOperationsToOneWriter calls BasicApiGenerator directly instead of going through main.
 */
package com.fendenor.t24.model.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fendenor.t24.exceptions.InvalidModelException;

import com.fendenor.t24.model.parser.UmlModelParserImpl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** The generator program's jobs, run as main runs them from the repo root. */
public class T24ApiGeneratorTest {

    /**
     * A relative path, so the tests must run from the repository root.
     */
    private static final String MODEL = "src/test/resources/Customer.xml";

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void jbcApiFilesPerOperation() throws Exception {
        T24ApiGenerator.main(new String[] {MODEL});
        String dir = "src/generated/t24service/JBCAPI/";
        String get = read(dir + "Customer.getcustomer.b");
        // The getcustomer file declares the subroutine with its parameter and passes id by name
        // and value.
        assertTrue(get, get.contains("SUBROUTINE Customer.getcustomer(id)"));
        assertTrue(get, get.contains("ARGS.NAME = \"id\""));
        assertTrue(get, get.contains("ARGS.VALUE = id"));
        String update = read(dir + "Customer.updatecustomer.b");
        // The updatecustomer file lists each parameter's direction and type and has no ARGS.NAME
        // line.
        assertTrue(update, update.contains("SUBROUTINE Customer.updatecustomer(count, customer)"));
        assertTrue(update, update.contains("count: IN Integer"));
        assertTrue(update, update.contains("customer: INOUT Customer"));
        assertTrue(update, !update.contains("ARGS.NAME"));
    }

    @Test
    public void jbcApiOperationsToOneWriter() throws Exception {
        UmlModelParserImpl parser = new UmlModelParserImpl();
        // Skips main: parseFile reads the model, the parser builds the descriptors, and the first
        // service's operations all go to one writer.
        parser.setModel(T24ApiGenerator.parseFile(MODEL));
        StringWriter out = new StringWriter();
        BufferedWriter writer = new BufferedWriter(out);
        new BasicApiGenerator(new TemplateOutsideJarLoader()).generate(parser.getServiceDescriptors().get(0), writer);
        // BufferedWriter holds output until flushed, so without this the StringWriter could still
        // be empty.
        writer.flush();
        assertTrue(out.toString(), out.toString().contains("Customer.getcustomer(id)"));
        assertTrue(out.toString(), out.toString().contains("Customer.updatecustomer(count, customer)"));
    }

    @Test
    public void restModelFromServiceModel() throws Exception {
        // The second argument is left empty; the third selects the REST model job.
        T24ApiGenerator.main(new String[] {MODEL, "", "RestModelGen"});
        String model = read("src/generated/models/Customer.xml");
        assertTrue(model, model.contains("xmi:type=\"uml:Interface\" xmi:id=\"CustomerResource\" name=\"CustomerResource\""));
        // The customer parameter keeps its inout direction and Customer type, and the Integer type
        // refers to UML.xml.
        assertTrue(model, model.contains("name=\"customer\" direction=\"inout\" type=\"Customer\""));
        assertTrue(model, model.contains("UML.xml#Integer"));
    }

    @Test
    public void restSourcesFromRestModel() throws Exception {
        T24ApiGenerator.main(new String[] {MODEL, "", "RestModelGen"});
        // Feeds the model written by the first run back in as the input for the sources job.
        T24ApiGenerator.main(new String[] {"src/generated/models/Customer.xml", "", "RestSourcesGen"});
        String dir = "src/generated/rest/com/fendenor/t24/rest/customerresource/";
        String resource = read(dir + "resource/CustomerResource.java");
        assertTrue(resource, resource.contains("@Path(\"/customer\")"));
        // The resource delegates to an adaptor, which calls the jBC subroutine by its
        // Customer.getcustomer name.
        assertTrue(resource, resource.contains("return customerAdaptor.updateCustomer(count, customer);"));
        String representation = read(dir + "representation/CustomerRepresentation.java");
        assertTrue(representation, representation.contains("private Integer age;"));
        assertTrue(representation, representation.contains("private String work;"));
        String adaptor = read(dir + "adaptor/CustomerRestProxyAdaptor.java");
        assertTrue(adaptor, adaptor.contains("connection.call(\"Customer.getcustomer\", params)"));
        String application = read(dir + "application/CustomerApplication.java");
        assertTrue(application, application.contains("customerresource.resource.CustomerResource.class"));
    }

    @Test
    public void oldModelVersionIsRefused() throws Exception {
        File old = File.createTempFile("old", ".xml");
        // Copies the model with only exporterVersion changed from 17.0 to 16.0, so the version
        // check alone decides the outcome.
        Files.write(old.toPath(), read(MODEL).replace("exporterVersion=\"17.0\"", "exporterVersion=\"16.0\"")
                .getBytes(StandardCharsets.UTF_8));
        try {
            T24ApiGenerator.main(new String[] {old.getPath()});
            fail();
        } catch (InvalidModelException e) {
            assertEquals("UML model must be created by MagicDraw 17.x, not 16.0", e.getMessage());
        }
    }
}
