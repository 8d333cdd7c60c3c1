/*
 * Checks UmlModelParserImpl on small XMI documents built in the test. The cases cover accepted
 * exporter versions, how parameter types map to type names, complexity and cardinality, a Package
 * in place of the Model, refusal of a primitive OUT parameter, and the nesting limit for classes.
 * The xml helper wraps one interface S with one operation op around the given parameters and
 * appends the given class definitions. The parser helpers parse that string with XmlUtils and hand
 * the document to a fresh parser.
 */
package com.fendenor.t24.model.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fendenor.t24.commons.xml.XmlUtils;
import com.fendenor.t24.exceptions.InvalidModelException;
import com.fendenor.t24.model.data.Cardinality;
import com.fendenor.t24.model.data.ParamDescriptor;
import com.fendenor.t24.model.data.ParamDescriptor.Complexity;
import com.fendenor.t24.model.data.ServiceDescriptor;

import java.util.List;

import org.junit.Test;

/** The parser's rules: model version, parameter types, nesting and cycles. */
public class UmlModelParserImplTest {

    /**
     * Formatted with a primitive name such as "int", this gives a type element that refers to
     * UML.xml#int.
     */
    private static final String PRIMITIVE = "<type xmi:type=\"uml:PrimitiveType\" href=\"UML.xml#%s\"/>";

    /** A model with service S, operation op(params) and the given classes. */
    private static UmlModelParserImpl parser(String version, String params, String classes) throws Exception {
        return parser(xml(version, params, classes));
    }

    private static UmlModelParserImpl parser(String xml) throws Exception {
        UmlModelParserImpl parser = new UmlModelParserImpl();
        parser.setModel(XmlUtils.parse(xml, false));
        return parser;
    }

    private static String xml(String version, String params, String classes) {
        return "<xmi:XMI xmlns:xmi=\"x\" xmlns:uml=\"u\"><xmi:Documentation exporter=\"MagicDraw UML\""
                + " exporterVersion=\"" + version + "\"/><uml:Model xmi:id=\"m\" name=\"M\">"
                + "<packagedElement xmi:type=\"uml:Interface\" xmi:id=\"s\" name=\"S\">"
                + "<ownedOperation xmi:id=\"op\" name=\"op\">" + params + "</ownedOperation></packagedElement>"
                + classes + "</uml:Model></xmi:XMI>";
    }

    /**
     * Leaves the start tag open; the body closes it, either with " type=..." and "/>" or with ">",
     * child elements and the end tag.
     */
    private static String param(String name, String direction, String body) {
        return "<ownedParameter name=\"" + name + "\" direction=\"" + direction + "\"" + body;
    }

    private static String classDef(String name, String attributes) {
        return "<packagedElement xmi:type=\"uml:Class\" xmi:id=\"" + name + "\" name=\"" + name + "\">"
                + attributes + "</packagedElement>";
    }

    /**
     * When many is true, an upperValue of "*" is added, the same marker that makes a parameter
     * MULTIPLE at the check on cardinality below.
     */
    private static String attribute(String name, String type, boolean many) {
        return "<ownedAttribute name=\"" + name + "\" type=\"" + type + "\">"
                + (many ? "<upperValue value=\"*\"/>" : "") + "</ownedAttribute>";
    }

    /**
     * An attribute of primitive type String, used to end a class chain.
     */
    private static String text(String name) {
        return "<ownedAttribute name=\"" + name + "\">" + String.format(PRIMITIVE, "String") + "</ownedAttribute>";
    }

    @Test
    public void versionRange() throws Exception {
        // 17.0 through 18.0 are accepted, and so is the three-part 17.0.1; 16.9 and 18.1, just
        // outside, are refused.
        parser("17.0", "", "").checkUMLModelVersion();
        parser("18.0", "", "").checkUMLModelVersion();
        parser("17.0.1", "", "").checkUMLModelVersion();
        for (String version : new String[] {"16.9", "18.1"}) {
            try {
                parser(version, "", "").checkUMLModelVersion();
                fail(version);
            } catch (InvalidModelException e) {
                // The message shows the version as a double, e.g. "16.9" ends the text with "not
                // 16.9".
                assertEquals("UML model must be created by MagicDraw 17.x, not " + Double.valueOf(version), e.getMessage());
            }
        }
    }

    @Test
    public void primitiveAndComplexParameters() throws Exception {
        // int maps to Integer and boolean to Boolean; type C with upperValue "*" gives a COMPLEX
        // parameter of MULTIPLE cardinality.
        String params = param("n", "in", ">" + String.format(PRIMITIVE, "int") + "</ownedParameter>")
                + param("flag", "in", ">" + String.format(PRIMITIVE, "boolean") + "</ownedParameter>")
                + param("c", "inout", " type=\"C\"><upperValue value=\"*\"/></ownedParameter>");
        List<ServiceDescriptor> services = parser("17.0", params, classDef("C", text("a"))).getServiceDescriptors();
        List<ParamDescriptor> found = services.get(0).getOperations().get(0).getParameters();
        assertEquals("Integer", found.get(0).getTypeName());
        assertEquals(Complexity.PRIMITIVE, found.get(0).getComplexity());
        assertEquals("Boolean", found.get(1).getTypeName());
        assertEquals("C", found.get(2).getTypeName());
        assertEquals(Complexity.COMPLEX, found.get(2).getComplexity());
        assertEquals(Cardinality.MULTIPLE, found.get(2).getCardinality());
    }

    @Test
    public void packageInPlaceOfModel() throws Exception {
        String params = param("e", "in", " type=\"E\"/>");
        String enumeration = "<packagedElement xmi:type=\"uml:Enumeration\" xmi:id=\"E\" name=\"E\"/>";
        // Replaces both the opening and closing uml:Model tags; the parser still finds S and
        // resolves the enumeration type E.
        List<ServiceDescriptor> services = parser(xml("17.0", params, enumeration).replace("uml:Model", "uml:Package"))
                .getServiceDescriptors();
        assertEquals("E", services.get(0).getOperations().get(0).getParameters().get(0).getTypeName());
    }

    @Test
    public void primitiveOutParameterIsRefused() throws Exception {
        try {
            // An out parameter of primitive type is refused, and the message names the parameter.
            parser("17.0", param("n", "out", ">" + String.format(PRIMITIVE, "int") + "</ownedParameter>"), "")
                    .getServiceDescriptors();
            fail();
        } catch (InvalidModelException e) {
            assertEquals("Direction of primitive types cannot be OUT : n", e.getMessage());
        }
    }

    @Test
    public void nestingAndCycles() throws Exception {
        String param = param("a", "in", " type=\"A\"/>");
        // a class reached twice under one parameter is no cycle
        parser("17.0", param, classDef("A", attribute("home", "B", false) + attribute("work", "B", false))
                + classDef("B", text("x"))).getServiceDescriptors();
        // A self-reference and the chain A, many B, C, one class deeper than the accepted case,
        // both end in the same nest-level error, so a cycle shows up as too deep nesting.
        String[] tooDeep = {
            classDef("A", attribute("self", "A", false)),
            classDef("A", attribute("bs", "B", true)) + classDef("B", attribute("c", "C", false)) + classDef("C", text("x"))
        };
        for (String classes : tooDeep) {
            try {
                parser("17.0", param, classes).getServiceDescriptors();
                fail(classes);
            } catch (InvalidModelException e) {
                assertEquals("Maximum nest level exceeded!", e.getMessage());
            }
        }
    }
}
