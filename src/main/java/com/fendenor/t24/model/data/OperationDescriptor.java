package com.fendenor.t24.model.data;

import java.util.ArrayList;
import java.util.List;

/**
 * An operation of a service, with its parameters and the stereotypes applied to it.
 */
public class OperationDescriptor {

    private String serviceName;
    private String name;
    private List<ParamDescriptor> parameters;
    private ParamDescriptor returnParameter;
    private List<String> stereotypes = new ArrayList<String>();

    public OperationDescriptor(String serviceName, String name, List<ParamDescriptor> parameters,
            ParamDescriptor returnParameter) {
        this.serviceName = serviceName;
        this.name = name;
        this.parameters = parameters;
        this.returnParameter = returnParameter;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getName() {
        return name;
    }

    /**
     * The operation name as it goes into a file name: getCustomer gives getcustomer.
     */
    public String getLowerName() {
        return name.toLowerCase();
    }

    public List<ParamDescriptor> getParameters() {
        return parameters;
    }

    public ParamDescriptor getReturnParameter() {
        return returnParameter;
    }

    public void addStereotype(String stereotype) {
        stereotypes.add(stereotype);
    }

    public boolean stereotypeIsApplied(String stereotype) {
        return stereotypes.contains(stereotype);
    }

    /**
     * The parameter names as a BASIC expression, each quoted and joined by the separator, e.g.
     * "id":@AM:"amount" for the separator @AM.
     */
    public String getParamNamesAsStringForJBC(String separator) {
        return joinParams("\"", separator);
    }

    /**
     * The parameter values as a BASIC expression, the parameter variables joined by @AM, e.g.
     * id:@AM:amount.
     */
    public String getParamValuesAsStringForJBC() {
        return joinParams("", "@AM");
    }

    /**
     * The parameter names, each between the quotes, concatenated with the separator between them.
     */
    private String joinParams(String quote, String separator) {
        StringBuilder sb = new StringBuilder();
        for (ParamDescriptor param : parameters) {
            if (sb.length() > 0) {
                sb.append(':').append(separator).append(':');
            }
            sb.append(quote).append(param.getName()).append(quote);
        }
        return sb.toString();
    }
}
