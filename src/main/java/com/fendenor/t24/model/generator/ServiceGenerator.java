package com.fendenor.t24.model.generator;

import com.fendenor.t24.model.data.ServiceDescriptor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * A generator merges its templates for one service. T24ApiGenerator runs every generator it holds
 * on every service of the model.
 */
public abstract class ServiceGenerator {

    /**
     * Generates the artifacts of one service. With a null writer the generator opens its own files.
     */
    public abstract void generate(ServiceDescriptor serviceDescriptor, Writer writer);

    /**
     * Makes the folder, parents included, and opens the file in it for writing.
     */
    protected Writer createWriter(String dirName, String fileName) throws IOException {
        File dir = new File(dirName);
        dir.mkdirs();
        return new FileWriter(new File(dir, fileName));
    }
}
