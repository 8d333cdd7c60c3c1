/*
 * Describes one service as its name, its operations and the class definitions it uses, plus a
 * component name that is set after construction. It also derives the folder paths of the generated
 * REST packages from the service name. Every folder getter goes through getRestPackageDirectory
 * with a fixed last package part.
 */
package com.fendenor.t24.model.data;

import java.util.List;

/**
 * A service of the model: an interface with its operations, and the classes of the model.
 */
public class ServiceDescriptor {

    private String name;
    private List<OperationDescriptor> operations;
    private List<ClassDefDescriptor> classDefDescriptors;
    /**
     * The constructor does not set this, so it stays null until setComponentName is called.
     */
    private String componentName;

    public ServiceDescriptor(String name, List<OperationDescriptor> operations,
            List<ClassDefDescriptor> classDefDescriptors) {
        this.name = name;
        // Both lists are kept as passed rather than copied, so later changes the caller makes to
        // them show through the getters.
        this.operations = operations;
        this.classDefDescriptors = classDefDescriptors;
    }

    public String getName() {
        return name;
    }

    public List<OperationDescriptor> getOperations() {
        return operations;
    }

    public List<ClassDefDescriptor> getClassDefDescriptors() {
        return classDefDescriptors;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public String getRestResourcePackageDirectory() {
        return getRestPackageDirectory("resource");
    }

    public String getRestRepresentationPackageDirectory() {
        return getRestPackageDirectory("representation");
    }

    public String getRestAdaptorPackageDirectory() {
        return getRestPackageDirectory("adaptor");
    }

    public String getRestApplicationPackageDirectory() {
        return getRestPackageDirectory("application");
    }

    /**
     * The folder of the package com.fendenor.t24.rest.&lt;service name in lower case&gt;.&lt;part&gt;,
     * e.g. com/fendenor/t24/rest/customer/resource.
     */
    private String getRestPackageDirectory(String part) {
        // Dots become slashes only after the whole name is built, so a service name that contains
        // dots also turns into nested folders. For example, name "Customer" with part "adaptor"
        // gives com/fendenor/t24/rest/customer/adaptor. A null name throws NullPointerException
        // here.
        return ("com.fendenor.t24.rest." + name.toLowerCase() + "." + part).replace('.', '/');
    }
}
