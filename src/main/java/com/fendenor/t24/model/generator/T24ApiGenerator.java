package com.fendenor.t24.model.generator;

import com.fendenor.t24.commons.xml.XmlUtils;
import com.fendenor.t24.exceptions.InvalidModelException;
import com.fendenor.t24.exceptions.LoadTemplateException;
import com.fendenor.t24.model.data.ServiceDescriptor;
import com.fendenor.t24.model.parser.UmlModelParser;
import com.fendenor.t24.model.parser.UmlModelParserImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * The Class T24ApiGenerator.
 * 
 * This class controls the subsystems:<br/>
 * <br/>
 * Model parser - takes a model and parses it into in-memory objects Model
 * Generator - takes in-memory model and generates artifacts assignments
 */

public class T24ApiGenerator {

	/** The parser. */
	private UmlModelParser parser;

	/** The generators. */
	private ServiceGenerator[] generators;
	private String componentName;

	/**
	 * The main method.
	 * 
	 * @param args
	 *            the arguments
	 * 
	 * @throws ResourceNotFoundException
	 *             the velocity resource not found exception
	 * @throws ParseErrorException
	 *             the velocity parse error exception
	 * @throws Exception
	 *             the exception
	 */
	public static void main(String[] args) throws ResourceNotFoundException,
			ParseErrorException, Exception {

		// Component names from the command line are looked up as bean ids in beans.xml.
		ApplicationContext context = new ClassPathXmlApplicationContext("beans.xml");
		// args[0] is the model; with no arguments this throws ArrayIndexOutOfBoundsException.
		Document doc = parseFile(args[0]);
		// The model file's name without its last extension becomes the component name, e.g.
		// models/Foo.uml gives Foo.
		String componentName = getFileBaseNameWithoutExt(args[0]);
		ArrayList<String> componentsToBuild = new ArrayList<String>();

		// args[1] is never read; bean names start at args[2]. With fewer than three arguments only
		// T24ServiceGen is built.
		if (args.length < 3) {
			componentsToBuild.add("T24ServiceGen");
		} else {
			for (int index = 2; index < args.length; index++) {
				componentsToBuild.add(args[index]);
			}
		}
		try {

			// The document is set on the modelParser bean and its UML version checked before any
			// component bean generates.
			UmlModelParserImpl modelParser = (UmlModelParserImpl) context.getBean("modelParser");
			modelParser.setModel(doc);
			modelParser.checkUMLModelVersion();

			// Start generating components
			for (String component : componentsToBuild) {
				T24ApiGenerator modelGen = (T24ApiGenerator) context.getBean(component);
				modelGen.setComponentName(componentName);
				modelGen.generate();
			}

		} catch (InvalidModelException e) {
			// The message is printed and the exception rethrown, so main still ends with a
			// failure.
			System.out.println(e.getMessage());
			throw e;
		} catch (LoadTemplateException e) {
			System.out.println(e.getMessage());
			throw e;
		}

	}

	/**
	 * Instantiates a new t24 api generator.
	 * 
	 * @param parser
	 *            the parser
	 * @param generators
	 *            the generators
	 */
	public T24ApiGenerator(UmlModelParser parser,
			ServiceGenerator... generators) {
		// getImplementationVersion is null when no manifest provides it, e.g. when run from
		// classes rather than a jar.
		Package p = this.getClass().getPackage();

		System.out.println("Implementation Version : "
				+ p.getImplementationVersion());
		this.parser = parser;
		this.generators = generators;
	}

	/**
	 * This method will return the Document from either the jar resource or a
	 * supplied filepath
	 * 
	 * @param fileName
	 *            the file name
	 * @return the document
	 * @throws SAXException
	 *             the sAX exception
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @throws ParserConfigurationException
	 *             the parser configuration exception
	 */
	public static Document parseFile(String fileName) throws SAXException,
			IOException, ParserConfigurationException {

		// A classpath resource of this name takes precedence; the name is read as a file path only
		// when no resource exists.
		try (InputStream is = T24ApiGenerator.class.getResourceAsStream(fileName)) {
			// Check if need to read from a file
			if (is != null) {
				return XmlUtils.parseFile(fileName, T24ApiGenerator.class);
			} else {
				return XmlUtils.parseFile(new File(fileName));
			}
		}

	}

	/**
	 * This generate method iterates through the service descriptors and runs
	 * each generator on every one of them
	 * 
	 * @throws InvalidModelException
	 *             the invalid model exception
	 * @throws LoadTemplateException
	 *             the load template exception
	 */
	public void generate() throws InvalidModelException, LoadTemplateException {
		// Every generator runs on every service, with a null writer, so BasicApiGenerator writes
		// its own files.
		List<ServiceDescriptor> serviceDescriptors = parser.getServiceDescriptors();
		for (ServiceDescriptor serviceDescriptor : serviceDescriptors) {
			// setComponentName must be called before generate, or each descriptor receives null.
			serviceDescriptor.setComponentName(componentName);
			for (ServiceGenerator generator : generators) {
				generator.generate(serviceDescriptor, null);
			}
		}

	}

	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}

	/**
	 * Gets the file base name without ext.
	 * 
	 * @param fileName
	 *            the file name
	 * @return the file base name without ext
	 */
	private static String getFileBaseNameWithoutExt(String fileName) {
		File file = new File(fileName);
		String baseName = file.getName();
		// Only the last extension is removed: a.b.xml gives a.b, and a name without a dot is
		// returned as is.
		int pos = baseName.lastIndexOf(".");
		if (pos == -1)
			return baseName;
		return baseName.substring(0, pos);
	}
}
