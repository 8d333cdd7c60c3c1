/*
 * Turns an XMI UML model held as a DOM document into service, operation, parameter, class and
 * attribute descriptors by running XPath queries. setModel must be called first: it stores the
 * document and picks the Model or Package root path in topLevelNode, which prefixes most queries.
 * getServiceDescriptors reads each interface as a service, builds its operations from
 * ownedOperation elements and their ownedParameter children, and adds descriptors for all model
 * classes. It then rejects the result if a parameter nests deeper than three levels. TypeParser
 * classifies each type node, and a non-primitive type is resolved from its id to a class name with
 * a further query.
 */
package com.fendenor.t24.model.parser;

import static com.fendenor.t24.commons.xml.XmlUtils.evaluateXPathAsNodeList;
import static com.fendenor.t24.commons.xml.XmlUtils.evaluateXPathAsString;

import com.fendenor.t24.exceptions.InvalidModelException;
import com.fendenor.t24.model.data.AttributeDescriptor;
import com.fendenor.t24.model.data.Cardinality;
import com.fendenor.t24.model.data.ClassDefDescriptor;
import com.fendenor.t24.model.data.OperationDescriptor;
import com.fendenor.t24.model.data.ParamDescriptor;
import com.fendenor.t24.model.data.ParamDescriptor.Complexity;
import com.fendenor.t24.model.data.ParamDescriptor.Direction;
import com.fendenor.t24.model.data.ServiceDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.xpath.XPathException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * UmlModelParserImpl is the implementation of UmlModelParser interface. Supply the model using the method setModel(Document) and get Descriptors using methods of UmlModelParser interface.
 */
public class UmlModelParserImpl implements UmlModelParser {

    /**
     * Every operation gets this shared void return descriptor, since getAllParams accepts only in,
     * out and inout parameters.
     */
    private static final ParamDescriptor EMPTY_RETURN_PARAM = new ParamDescriptor("", "void", Cardinality.SINGLE, Direction.RETURN, Complexity.PRIMITIVE, false, null);
    /**
     * Highest level getParameterNestLevel may yield for any parameter; see the worked example at
     * getClassNestLevel.
     */
    private static final int MAX_NEST_LEVEL = 3;
	/**
	 * Prefix stripped from the element names of stereotype applications.
	 */
	private static final String MODEL_PROFILE_NAMESPACE = "ModelProfile:";
    
    private Document model;
    private TypeParser typeParser = new TypeParser();
    /**
     * Set by setModel to "/.//Model/" or "/.//Package/". Joined with "/packagedElement" it forms a
     * "//" step, so queries match packagedElement at any depth below the root.
     */
    private String topLevelNode;

    /**
     * Requires an element whose exporter attribute names the expected tool, and its
     * exporterVersion must lie between 17.0 and 18.0 inclusive. For example, "17.0.1" becomes 17.0
     * and passes, while "18.5" fails.
     */
    public void checkUMLModelVersion() throws InvalidModelException {
        String xpath = "//*[@exporter='MagicDraw UML']";
        NodeList nodes = evaluateXPathAsNodeList(xpath, model);
        if (nodes == null || nodes.getLength() == 0) {
            throw new InvalidModelException("UML model must be exported by MagicDraw");
        }
        Element node = (Element) nodes.item(0);
        String versionString = node.getAttribute("exporterVersion");
        // A patch component, as in 17.0.1, is left out; a missing ("") or non-numeric version is
        // refused like one out of range.
        String[] parts = versionString.split("\\.");
        double version;
        try {
            version = Double.parseDouble(parts.length > 2 ? parts[0] + "." + parts[1] : versionString);
        } catch (NumberFormatException e) {
            throw new InvalidModelException("UML model must be created by MagicDraw 17.x, not " + versionString);
        }
        if (version < 17.0 || version > 18.0) {
            throw new InvalidModelException("UML model must be created by MagicDraw 17.x, not " + version);
        }
    }
    
    public void setModel(Document model) throws XPathException {
        this.model = model;
        setTopLevelNode();
    }

    
    /**
     * Probes for an id attribute on a Model element, then on a Package element. The first probe
     * that yields a non-empty string fixes the root path. If neither does, setModel throws after
     * the document has already been stored.
     */
    private void setTopLevelNode() throws XPathException {
        String testString, nodeId;
                
            this.topLevelNode = "/.//Model/";
            testString = topLevelNode + "@id";
            nodeId = evaluateXPathAsString(testString, model);
            if (nodeId.isEmpty()) {
                topLevelNode = "/.//Package/";
                testString = topLevelNode + "@id";
                nodeId = evaluateXPathAsString(testString, model);
                
                if (nodeId.isEmpty()) {
                    throw new XPathException("Source document must contain Model or Package node");
                }
            	
            }
    }

    /**
     * Obtain a list of operations for a specific service
     * @param serviceName
     * @return List<String> list of operations for the service
     * @throws InvalidModelException 
     */
    private List<String> getOperationNames(String serviceName) throws InvalidModelException {
        String xpath = topLevelNode
        + "/packagedElement[@name='" + serviceName + "']/ownedOperation";
        // Each matched operation must carry a non-empty name, or createStringList throws.
        return createStringList(xpath, "name");
    }
    
    private String getOperationId(String serviceName, String operationName) throws InvalidModelException {
        String xpath = topLevelNode
        + "/packagedElement[@name='" + serviceName + "']/ownedOperation[@name='" + operationName + "']";
        
        // When several operations share the name, the id of the first match is used.
        return createStringList(xpath, "xmi:id").get(0);
    }
    
    
    /**
     * Construct String list from xpath using nodeValueName
     * @param xpath XPath used to access data of interest from the Model
     * @param attrName Name of attribute for extraction
     * @throws InvalidModelException 
     */
    private List<String> createStringList(String xpath, String attrName) throws InvalidModelException {
        // Reads attrName from every matched element in document order. An empty match gives an
        // empty list, but one match with a missing or blank value aborts the whole list. Nodes are
        // cast to Element, so the query must select elements.
        NodeList nodes = evaluateXPathAsNodeList(xpath, model);
        List<String> names = new ArrayList<String>(nodes.getLength());
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            String attrValue = element.getAttribute(attrName);
            if (attrValue == null || attrValue.trim().length() == 0) {
                throw new InvalidModelException(attrName + " attribute in one of UML elememnts(" + xpath + ") must be specified");
            }
            names.add(attrValue);
        }
        return names;
    }

    /**
     * Construct String list from xpath using nodeName
     * @param xpath XPath used to access data of interest from the Model
     * @param namespace Prefix removed from each node name
     */
    private List<String> createStringNameList(String xpath, String namespace) {
        NodeList nodes = evaluateXPathAsNodeList(xpath, model);
        List<String> names = new ArrayList<String>(nodes.getLength());
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            String nodeName = node.getNodeName();
            // replace removes every occurrence, not only a leading one: "ModelProfile:X" becomes
            // "X".
            if (namespace != null && !namespace.equals("")) {
            	nodeName = nodeName.replace(namespace, "");
            }
            names.add(nodeName);
        }
        return names;
    }
    
    /**
     * Obtain names of services
     * @return List<String> list of services
     * @throws InvalidModelException 
     */
    private List<String> getServiceNames() throws InvalidModelException {
        String xpath =
            topLevelNode
            + "/packagedElement[@type='uml:Interface']";
        // Each interface packagedElement under the root is one service.
        return createStringList(xpath, "name");
    }
    
    private List<String> getStereotypes(String nodeId) {
        // A stereotype application is any element whose base_Element attribute holds the id. Its
        // element name, minus the profile prefix, is the stereotype name.
        String xpath = "//*[@base_Element='" + nodeId + "']";
        return createStringNameList(xpath, MODEL_PROFILE_NAMESPACE);
    }
    
    /**
     * Obtain descriptors parameters for service operation(s)
     * @param serviceName String containing the name of the Service for which we wish to obtain auxiliary parameters
     * @param operationName String containing the name of the operation for which we wish to obtain auxiliary parameters
     * @throws InvalidModelException 
     */
    private List<ParamDescriptor> getParamDescriptors(String serviceName, String operationName) throws InvalidModelException {
        // RETURN is left out, so a parameter with direction return makes getAllParams throw.
        return getAllParams(serviceName, operationName, 
                ParamDescriptor.Direction.IN, 
                ParamDescriptor.Direction.OUT, 
                ParamDescriptor.Direction.INOUT);
    }
    
    @Override
    public List<ServiceDescriptor> getServiceDescriptors() throws InvalidModelException {
        List<ServiceDescriptor> services = new ArrayList<ServiceDescriptor>();
        List<String> serviceNames = getServiceNames();
        // A model without interfaces is rejected before any descriptor is built.
        if (serviceNames == null || serviceNames.size() == 0) {
            throw new InvalidModelException("UML model must define at least one service");
        }
        for (String serviceName : getServiceNames()) {
            services.add(new ServiceDescriptor(
                    serviceName,
                    createOperationDescriptorsFor(serviceName),
                    createClassDefDescriptorsFor(serviceName)));
        }
        // Validation runs only after every service is built, because the depth check follows
        // parameter types into each service's class descriptors.
        validateModel(services);
        return services;
    }
    
    public void validateModel(List<ServiceDescriptor> services) throws InvalidModelException {
    	int modelDeepestNestLevel = getModelNestLevel(services);
        if (modelDeepestNestLevel > MAX_NEST_LEVEL) {
            throw new InvalidModelException("Maximum nest level exceeded!");
        }
	}

	/**
	 * The model level is the maximum over services, a service's level is the maximum over its
	 * operations, and an operation's level is the maximum over its parameters. With no services,
	 * operations or parameters the level is 0.
	 */
	private int getModelNestLevel(List<ServiceDescriptor> services) {
    	int modelDeepestNestLevel = 0;
        for (ServiceDescriptor service : services) {
        	int serviceDeepestNestLevel = getServiceNestLevel(service);
        	
        	if (serviceDeepestNestLevel > modelDeepestNestLevel) {
        		modelDeepestNestLevel = serviceDeepestNestLevel;
            }
        }
        return modelDeepestNestLevel;
	}

	private int getServiceNestLevel(ServiceDescriptor service) {
		int serviceDeepestNestLevel = 0;
		List<OperationDescriptor> operations = service.getOperations();
		List<ClassDefDescriptor> classes = service.getClassDefDescriptors();
		
		for (OperationDescriptor operation : operations) {
			int operationDeepestNestLevel = getOperationNestLevel(operation, classes);
    		if (operationDeepestNestLevel > serviceDeepestNestLevel) {
    			serviceDeepestNestLevel = operationDeepestNestLevel;
    		}
		}
		return serviceDeepestNestLevel;
	}

	private int getOperationNestLevel(OperationDescriptor operation, List<ClassDefDescriptor> classes) {
		int operationDeepestNestLevel = 0;
		List<ParamDescriptor> parameters = operation.getParameters();
		
		for (ParamDescriptor parameter : parameters) {
			int parameterDeepestNestLevel = getParameterNestLevel(parameter, classes);
      		if (parameterDeepestNestLevel > operationDeepestNestLevel) {
      			operationDeepestNestLevel = parameterDeepestNestLevel;
      		}
		}
		
		return operationDeepestNestLevel;
	}

	/**
	 * A parameter adds 1 for multiple cardinality plus, when complex, the level of its class.
	 */
	private int getParameterNestLevel(ParamDescriptor parameter, List<ClassDefDescriptor> classes) {
		int parameterNestLevel = 0;
		
		if (parameter.getCardinality().equals(Cardinality.MULTIPLE)) {
			parameterNestLevel++;
		}
		
		if (parameter.getComplexity().equals(Complexity.COMPLEX)) {
			// Each parameter starts with an empty visited list; it holds the classes on the
			// current path only.
			List<String> visitedClasses = new ArrayList<String>();
			String className = parameter.getTypeName();
			parameterNestLevel += getClassNestLevel(className, classes, visitedClasses);
		}
		
		return parameterNestLevel;
	}
	
	/**
	 * A class counts 1 plus its deepest attribute, and an attribute counts 1 for multiple
	 * cardinality plus its class level when complex. Example: a multiple parameter of class A,
	 * whose single attribute b has class B holding only single primitives, gives B = 1, A = 1 + 1
	 * = 2 and a parameter level of 1 + 2 = 3, which passes. Making b multiple gives 4, which
	 * exceeds MAX_NEST_LEVEL.
	 */
	private int getClassNestLevel(String className, List<ClassDefDescriptor> classes, List<String> visitedClasses) {
		int classNestLevel = 1;
		
		// a class reached again through its own attributes makes the nest level exceed any limit
		if (visitedClasses.contains(className)) {
			classNestLevel += 999999;
		}
		else {
		visitedClasses.add(className);
		// A type that is no class of the model, such as an enumeration, has no attributes.
		ClassDefDescriptor myClass = getClassDescriptor(className, classes);
		List<AttributeDescriptor> attributes = myClass == null ? new ArrayList<AttributeDescriptor>() : myClass.getAttributes();
		
		int attributeDeepestNestLevel = 0;
		for (AttributeDescriptor attribute : attributes) {
			int currentAttributeNestLevel = getAttributeNestLevel(attribute, classes, visitedClasses);
			
			if (currentAttributeNestLevel > attributeDeepestNestLevel) {
				attributeDeepestNestLevel = currentAttributeNestLevel; 
			}
		}
		
		classNestLevel += attributeDeepestNestLevel;
		// Unwound on the way back, so a class reached again under a sibling is no cycle.
		visitedClasses.remove(className);
		}
		
		return classNestLevel;
	}
	
	private int getAttributeNestLevel(AttributeDescriptor attribute, List<ClassDefDescriptor> classes, List<String> visitedClasses) {
		int attributeNestLevel = 0;
		
		if (attribute.getCardinality().equals(Cardinality.MULTIPLE)) {
			attributeNestLevel++;
		}
		
		if (attribute.getComplexity().equals(Complexity.COMPLEX)) {
			attributeNestLevel += getClassNestLevel(attribute.getTypeName(), classes, visitedClasses);
		}
		
		return attributeNestLevel;
	}
	
	/**
	 * Linear search by exact name; null means the type is not among the given classes.
	 */
	private ClassDefDescriptor getClassDescriptor(String className, List<ClassDefDescriptor> classes) {
		
		for (ClassDefDescriptor classDef : classes) {
			if (classDef.getName().equals(className)) {
				return classDef;
			}
		}
		
		return null;
	}
	
	/**
	 * Requires at least one operation. For each operation the parameters are read first, then its
	 * id is looked up so its stereotypes can be attached.
	 */
	private List<OperationDescriptor> createOperationDescriptorsFor(String serviceName) throws InvalidModelException {
        List<OperationDescriptor> operations = new ArrayList<OperationDescriptor>();
        List<String> operationNames = getOperationNames(serviceName);
        if (operationNames == null || operationNames.size() == 0) {
            throw new InvalidModelException(serviceName + " service must have at least one operation");
        }
        for (String operationName : operationNames) {
            List<ParamDescriptor> paramDescriptors = getParamDescriptors(serviceName, operationName);
            String operationId = getOperationId(serviceName, operationName);
            OperationDescriptor od = new OperationDescriptor(
                    serviceName,
                    operationName,
                    paramDescriptors,
                    EMPTY_RETURN_PARAM);
            for (String stereotype : getStereotypes(operationId)) {
    			od.addStereotype(stereotype);
            }
            operations.add(od);
        }
        return operations;
    }

    /**
     * Each service receives descriptors for every class found under the root, and a class without
     * attributes aborts the build.
     */
    private List<ClassDefDescriptor> createClassDefDescriptorsFor(String serviceName) throws InvalidModelException {
    	List<ClassDefDescriptor> classDefDescriptors = new ArrayList<ClassDefDescriptor>();
    	List<String> classNames = getClassNames();
    	
    	for (String className : classNames) {
    		List<AttributeDescriptor> attributeDescriptors = getAllAttributes(className);
    		
			if (attributeDescriptors == null || attributeDescriptors.size() == 0) {
	            throw new InvalidModelException(className + " class must have at least one attribute");
	        }
			
			classDefDescriptors.add(new ClassDefDescriptor(className, "Class", attributeDescriptors));
		}
		
		return classDefDescriptors;
	}

	/**
	 * The query embeds the service, operation and parameter names as literals. Parameters keep
	 * document order, and the first one whose direction is not wanted aborts the whole list.
	 */
	private List<ParamDescriptor> getAllParams(String serviceName, String operationName, Direction...wanted) throws InvalidModelException {
        List<Direction> wantedTypes = Arrays.asList(wanted);
        String xpath = topLevelNode
            + "/packagedElement[@name='" + serviceName + "']"
            + "/ownedOperation[@name='" + operationName + "']"
            + "/ownedParameter";
        NodeList nodes = evaluateXPathAsNodeList(xpath, model);
        List<ParamDescriptor> paramList = new ArrayList<ParamDescriptor>(nodes.getLength());
        for (int i = 0; i < nodes.getLength(); i++) {
            ParamDescriptor param = createParamDescriptor(nodes.item(i), xpath);
            if (!wantedTypes.contains(param.getDirection())) {
                throw new InvalidModelException("direction of the parameter(" + xpath + ") is " + param.getDirection() +", which is not supported yet");
            }
            paramList.add(param);
        }
        
        return paramList;
    }
    
    /**
     * A missing direction defaults to in. A missing or blank name is rejected before any further
     * query, because the name is used to re-select this parameter.
     */
    private ParamDescriptor createParamDescriptor(Node node, String xpath) throws InvalidModelException {
        Node nameNode = node.getAttributes().getNamedItem("name");
        String paramName = nameNode == null ? "" : nameNode.getNodeValue();
        Node directionNode = node.getAttributes().getNamedItem("direction");
        String direction = directionNode == null ? "in" : directionNode.getNodeValue();
        if (paramName == null || paramName.trim().length() == 0) {
            throw new InvalidModelException("the name of the parameter(" + xpath + ") cannot be empty");
        }
        
        String paramXpath = xpath + "[@name='" + paramName + "']";
        String typeXpath = paramXpath + "/type";
        
        String lowerValueXpath = paramXpath + "//lowerValue/@value";
        String upperValueXpath = paramXpath + "//upperValue/@value";

        // The type node is looked up in three steps: a type child of the named parameter, else the
        // parameter element itself, whose type or xmi:type attribute TypeParser reads, else the
        // first type child of any parameter of the operation. item(0) is null when nothing
        // matches.
        Node typeNode = evaluateXPathAsNodeList(typeXpath, model).item(0);
        if(typeNode == null) {
        	typeXpath = paramXpath;
        	typeNode = evaluateXPathAsNodeList(typeXpath, model).item(0);
        	if(typeNode == null) {
        		typeXpath = xpath + "/type";
            	typeNode = evaluateXPathAsNodeList(typeXpath, model).item(0);
        	}
        }
        
        // An upper value of "*" means multiple, and anything else, including "" when absent, means
        // single. The "//" step accepts an upperValue at any depth under the parameter.
        String upperValue = evaluateXPathAsString(upperValueXpath, model);

        String paramTypeName = typeParser.getTypeName(typeNode);
        if (paramTypeName == null || paramTypeName.trim().length() == 0) {
            throw new InvalidModelException("the parameter type(" + typeXpath + ") cannot be recongnized");
        }
        Complexity typeComplexity;
        if (typeParser.isPrimitiveType(paramTypeName)) {
            typeComplexity = Complexity.PRIMITIVE;
        } else {
            typeComplexity = Complexity.COMPLEX;
            // TypeParser reports every non-primitive as "Class", so the real name is fetched
            // through the referenced id.
            paramTypeName = getComplexTypeName(typeNode);
        }
        
        Direction paramDirection = getDirection(direction);
        Cardinality paramCardinality = getCardinality(upperValue);
        
        // Rejects a single primitive whose direction is OUT or INOUT, matched by the text OUT in
        // the enum name. An out Integer fails, while a multiple out Integer or an out class
        // parameter passes.
        if((paramCardinality.equals(Cardinality.SINGLE)) && (typeComplexity.equals(Complexity.PRIMITIVE)) && paramDirection.toString().indexOf("OUT") != -1)
        {
        	throw new InvalidModelException("Direction of primitive types cannot be " + paramDirection.toString() + " : " + paramName);
        }
        
        // Only a lower value of exactly "1" makes the parameter mandatory; "0" or no value makes
        // it optional.
        String lowerValue = evaluateXPathAsString(lowerValueXpath, model);
    	boolean mandatory = getMandatory(lowerValue);
        
        return new ParamDescriptor(paramName, paramTypeName, 
                paramCardinality, 
                getDirection(direction), 
                typeComplexity, 
                mandatory,
                null);
    }


	private List<String> getClassNames() throws InvalidModelException {
        String xpath =
            topLevelNode
            + "/packagedElement[@type='uml:Class']";
        return createStringList(xpath, "name");
	}
	
	/**
	 * Builds one descriptor per class under the root, with no nest-level check; getAllAttributes
	 * throws for a class without attributes.
	 */
	@Override
	public List<ClassDefDescriptor> getClassDescriptors() throws InvalidModelException {
		List<ClassDefDescriptor> classes = new ArrayList<ClassDefDescriptor>();
		List<String> classNames = getClassNames();
		
		for (String className : classNames) {
			classes.add(new ClassDefDescriptor(className, "Class", getAllAttributes(className)));
		}
		
		return classes;
	}

	/**
	 * The class name is embedded in the query as a literal. Zero ownedAttribute elements is an
	 * error here, so every returned list is non-empty.
	 */
	private List<AttributeDescriptor> getAllAttributes(String className) throws InvalidModelException {
        if(className == null || className.trim().length() == 0) {
            throw new InvalidModelException("class name cannot be empty");
        }
		String xpath = topLevelNode
            + "/packagedElement[@name='" + className + "']"
            + "/ownedAttribute";
        NodeList nodes = evaluateXPathAsNodeList(xpath, model);
        if (nodes == null || nodes.getLength() == 0) {
            throw new InvalidModelException(className + " class must have at least one attribute");
        }
        List<AttributeDescriptor> attributeList = new ArrayList<AttributeDescriptor>(nodes.getLength());
        for (int i = 0; i < nodes.getLength(); i++) {
        	AttributeDescriptor attribute = createAttributeDescriptor(nodes.item(i), xpath);
            attributeList.add(attribute);
        }
        return attributeList;
	}
	

	/**
	 * Follows createParamDescriptor for attributes and uses the same three-step type lookup. It
	 * reads no direction or lower value, and the upperValue must be a direct child.
	 */
	private AttributeDescriptor createAttributeDescriptor(Node node, String xpath) throws InvalidModelException {
        Node nameNode = node.getAttributes().getNamedItem("name");
        String attributeName = nameNode == null ? "" : nameNode.getNodeValue();
        if (attributeName == null || attributeName.trim().length() == 0) {
            throw new InvalidModelException("the attribute name (" + xpath + ") cannot be empty");
        }
        
        String paramXpath = xpath + "[@name='" + attributeName + "']";
        String typeXpath = paramXpath + "/type";        
        String upperValueXpath = paramXpath + "/upperValue/@value";

        Node typeNode = evaluateXPathAsNodeList(typeXpath, model).item(0);
        if(typeNode == null) {
        	typeXpath = paramXpath;
        	typeNode = evaluateXPathAsNodeList(typeXpath, model).item(0);
        	if(typeNode == null) {
        		typeXpath = xpath + "/type";
            	typeNode = evaluateXPathAsNodeList(typeXpath, model).item(0);
        	}
        }
        
        String upperValue = evaluateXPathAsString(upperValueXpath, model);
        
        String typeName = typeParser.getTypeName(typeNode);
        if (!typeParser.isPrimitiveType(typeName)) {
            typeName = getComplexTypeName(typeNode);
        }
        
        return new AttributeDescriptor(attributeName, 
                typeName,
                getCardinality(upperValue));
			
	}
	
	private Cardinality getCardinality(String upperValue) {
		if ("*".equals(upperValue)) {
			return Cardinality.MULTIPLE;
		}
		else {
			return Cardinality.SINGLE;
		}
	}
	
	/**
	 * Unknown or missing text falls back to IN. Matching is case-sensitive, so "OUT" also becomes
	 * IN.
	 */
	private Direction getDirection(String direction) {
		if ("return".equals(direction)) {
			return Direction.RETURN;
		}
		else if ("in".equals(direction)) {
			return Direction.IN;
		}
		else if ("out".equals(direction)) {
			return Direction.OUT;
		}
		else if ("inout".equals(direction)) {
			return Direction.INOUT;
		}
		else {
			return Direction.IN;
		}
	}
	
	private boolean getMandatory(String lowerValue) {
		if ("1".equals(lowerValue)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns a fresh descriptor for the first class whose name equals descriptorName, or null
	 * when none does; no nest-level check is made.
	 */
	@Override
	public ClassDefDescriptor getSingleClassDescriptor(String descriptorName) throws InvalidModelException {
		List<String> classNames = getClassNames();
		
		for (String className : classNames) {
			if (className.equals(descriptorName)) {
				return new ClassDefDescriptor(className, "Class", getAllAttributes(className));
			}
		}
		
		return null;
	}

	
	/**
	 * getClassTypeId gives "" for a primitive, which is rejected here. Otherwise exactly one
	 * packagedElement with that id must exist, and its name becomes the type name.
	 */
	private String getComplexTypeName(Node typeNode) throws InvalidModelException {
        String typeId = typeParser.getClassTypeId(typeNode);
        if (typeId == null || typeId.trim().length() == 0) {
            throw new InvalidModelException("class name cannot be empty");
        }
		String xpath = topLevelNode
            + "/packagedElement[@id='" + typeId + "']";
        List<String> types = createStringList(xpath, "name");
        if (types.size() != 1) {
            throw new InvalidModelException("cannot find type name of complex class");

        }
        return types.get(0);

	}

	

}
