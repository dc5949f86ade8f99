/*
 * Holds the annotation values read for a tag library, the list of its tag holders, and a String
 * fallback for the description. One instance, with its nested TldTagAnnotation and
 * TldAttributeAnnotation objects, forms a tree of library, tags and attributes. Fields are null
 * until set, and each setter stores its argument unchecked.
 */
package org.jboss.gravel.tools;

import java.util.ArrayList;
import java.util.List;

import javax.lang.model.element.AnnotationValue;

public final class TldTagLibAnnotation {
    private AnnotationValue tlibVersion;
    private AnnotationValue jspVersion;
    private AnnotationValue fileName;
    private AnnotationValue shortName;
    private AnnotationValue description;
    private AnnotationValue uri;
    /**
     * Starts empty and has no setter, so tags are added through the list getTags returns, one
     * TldTagAnnotation per entry.
     */
    private List<TldTagAnnotation> tags = new ArrayList<TldTagAnnotation>();
    /**
     * Set only through setDefaultDescription; description keeps its own separate value.
     */
    private String defaultDescription;

    public AnnotationValue getTlibVersion() {
        return tlibVersion;
    }

    public void setTlibVersion(final AnnotationValue tlibVersion) {
        this.tlibVersion = tlibVersion;
    }

    public AnnotationValue getJspVersion() {
        return jspVersion;
    }

    public void setJspVersion(final AnnotationValue jspVersion) {
        this.jspVersion = jspVersion;
    }

    public AnnotationValue getFileName() {
        return fileName;
    }

    public void setFileName(final AnnotationValue fileName) {
        this.fileName = fileName;
    }

    public AnnotationValue getShortName() {
        return shortName;
    }

    public void setShortName(final AnnotationValue shortName) {
        this.shortName = shortName;
    }

    public AnnotationValue getDescription() {
        return description;
    }

    public void setDescription(final AnnotationValue description) {
        this.description = description;
    }

    public AnnotationValue getUri() {
        return uri;
    }

    public void setUri(final AnnotationValue uri) {
        this.uri = uri;
    }

    /**
     * Hands out the live list, not a copy, so callers that add to it change this object.
     */
    public List<TldTagAnnotation> getTags() {
        return tags;
    }

    public String getDefaultDescription() {
        return defaultDescription;
    }

    public void setDefaultDescription(final String defaultDescription) {
        this.defaultDescription = defaultDescription;
    }
}
