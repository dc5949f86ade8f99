/*
 * Holds the annotation values read for one attribute as javax.lang.model AnnotationValue
 * references, plus two plain fallbacks: a TypeMirror for the deferred type and a String for the
 * name. Every field starts null and changes only through its setter, which stores the argument
 * with no checks, so a caller sees null for any value it never set.
 */
package org.jboss.gravel.tools;

import javax.lang.model.element.AnnotationValue;
import javax.lang.model.type.TypeMirror;

public final class TldAttributeAnnotation {
    /**
     * The seven AnnotationValue fields are kept as handed in, so reading one still needs
     * AnnotationValue.getValue or a visitor to reach the underlying constant or type.
     */
    private AnnotationValue name;
    private AnnotationValue description;
    private AnnotationValue required;
    private AnnotationValue rtexprvalue;
    private AnnotationValue forbid;
    private AnnotationValue deferredType;
    private AnnotationValue type;
    /**
     * A TypeMirror rather than an AnnotationValue, so it can be set with no annotation element
     * behind it; nothing in this class chooses between it and deferredType.
     */
    private TypeMirror defaultDeferredType;
    /**
     * A plain String stored beside name by setDefaultName; this class never picks between the two.
     */
    private String defaultName;

    public AnnotationValue getName() {
        return name;
    }

    public void setName(final AnnotationValue name) {
        this.name = name;
    }

    public AnnotationValue getDescription() {
        return description;
    }

    public void setDescription(final AnnotationValue description) {
        this.description = description;
    }

    public AnnotationValue getRequired() {
        return required;
    }

    public void setRequired(final AnnotationValue required) {
        this.required = required;
    }

    public AnnotationValue getRtexprvalue() {
        return rtexprvalue;
    }

    public void setRtexprvalue(final AnnotationValue rtexprvalue) {
        this.rtexprvalue = rtexprvalue;
    }

    public AnnotationValue getForbid() {
        return forbid;
    }

    public void setForbid(final AnnotationValue forbid) {
        this.forbid = forbid;
    }

    public AnnotationValue getDeferredType() {
        return deferredType;
    }

    public void setDeferredType(final AnnotationValue deferredType) {
        this.deferredType = deferredType;
    }

    public AnnotationValue getType() {
        return type;
    }

    public void setType(final AnnotationValue type) {
        this.type = type;
    }

    public TypeMirror getDefaultDeferredType() {
        return defaultDeferredType;
    }

    public void setDefaultDeferredType(final TypeMirror defaultDeferredType) {
        this.defaultDeferredType = defaultDeferredType;
    }

    public String getDefaultName() {
        return defaultName;
    }

    public void setDefaultName(final String defaultName) {
        this.defaultName = defaultName;
    }
}
