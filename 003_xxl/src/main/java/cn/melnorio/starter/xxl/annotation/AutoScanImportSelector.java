/*
 * Gives Spring the scanner configuration class to import whenever an annotation naming this
 * selector is processed.
 */
package cn.melnorio.starter.xxl.annotation;

import cn.melnorio.starter.xxl.scanner.XxlJobAutoScanConfiguration;

import org.springframework.context.annotation.ImportSelector;
import org.springframework.core.type.AnnotationMetadata;

public class AutoScanImportSelector implements ImportSelector {

    @Override
    public String[] selectImports(AnnotationMetadata importingClassMetadata) {
        // The importing metadata is ignored, so every use imports this one class by its canonical
        // name.
        return new String[]{XxlJobAutoScanConfiguration.class.getCanonicalName()};
    }

}
