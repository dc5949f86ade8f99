/*
 * Turns tag-library annotations on packages and tag annotations on types into JSP tag library
 * descriptor XML files during annotation processing. Each round, process first maps every package
 * that carries TldTagLib to a library model keyed by its qualified name. It then reads TldTag and
 * TldTags on types into tag models. Each tag's attributes are gathered by walking the type
 * hierarchy, and the tag is attached to the nearest enclosing package that has a library. Finally,
 * every library in the map is written as one XML resource through StAX. Annotation members stay as
 * AnnotationValue objects until writing, when makeString turns them into text; problems go to the
 * Messager as diagnostics.
 */
package org.jboss.gravel.tools;

import java.io.Closeable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Filer;
import javax.annotation.processing.Messager;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.AnnotationValueVisitor;
import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Name;
import javax.lang.model.element.PackageElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.SimpleAnnotationValueVisitor6;
import javax.tools.Diagnostic;
import javax.tools.StandardLocation;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

/**
 * Generate tag library definition files.
 *
 */
@SupportedAnnotationTypes("org.jboss.gravel.common.annotation.*")
@SupportedSourceVersion(SourceVersion.RELEASE_6)
public final class GravelTldProcessor extends AbstractProcessor {
    /**
     * Set in init, which the processing framework calls before any process round; the element
     * utilities reached through it supply defaults for unset annotation members and Javadoc text
     * for default descriptions.
     */
    private ProcessingEnvironment env;
    private Messager messager;
    private Filer filer;
    private List<Closeable> closeables = arrayList();

    /**
     * Small generic factories that let callers omit type arguments, which are inferred from the
     * assignment target.
     */
    private static <K, V> Map<K, V> hashMap() {
        return new HashMap<K, V>();
    }

    private static <K, V> SortedMap<K, V> treeMap() {
        return new TreeMap<K, V>();
    }

    private static <K, V> SortedMap<K, V> treeMap(Comparator<? super K> comparator) {
        return new TreeMap<K, V>(comparator);
    }

    private static <T> List<T> arrayList() {
        return new ArrayList<T>();
    }

    private static <T> Set<T> hashSet() {
        return new HashSet<T>();
    }

    /**
     * super.init must run first, because process reads the inherited processingEnv field that it
     * sets; the messager and filer are cached here for the diagnostic helpers and writeTagLib.
     */
    @Override
    public synchronized void init(ProcessingEnvironment processingEnv) {
        super.init(processingEnv);
        env = processingEnv;
        messager = env.getMessager();
        filer = env.getFiler();
    }

    /**
     * Libraries must be collected before tags, because addToTagLib can only attach a tag to a
     * package already in the map. The map is local, so a tag is only matched to a library
     * annotated in the same round.
     */
    public boolean process(final Set<? extends TypeElement> annotations, final RoundEnvironment roundEnv) {
        // A round with no supported annotation present has nothing to do; returning true still
        // claims the annotations.
        if (annotations.isEmpty()) return true;
        final Map<String, TldTagLibAnnotation> tagLibMap = hashMap();
        // The cast assumes TldTagLib only appears on packages; a package without a matching mirror
        // yields null and is left out of the map.
        for (final Element e : roundEnv.getElementsAnnotatedWith(processingEnv.getElementUtils().getTypeElement("org.jboss.gravel.common.annotation.TldTagLib"))) {
            final TldTagLibAnnotation annotation = getTldTagLibAnnotation((PackageElement) e);
            if (annotation != null) {
                tagLibMap.put(((PackageElement) e).getQualifiedName().toString(), annotation);
            }
        }
        // A type with a single TldTag: its enclosing package's name is the start of the search for
        // the owning library, and the cast assumes a top-level type.
        for (final Element e : roundEnv.getElementsAnnotatedWith(processingEnv.getElementUtils().getTypeElement("org.jboss.gravel.common.annotation.TldTag"))) {
            final TldTagAnnotation annotation = getTldTagAnnotation((TypeElement) e);
            if (annotation != null) {
                addToTagLib(tagLibMap, ((PackageElement) ((TypeElement) e).getEnclosingElement()).getQualifiedName().toString(), annotation);
            }
        }
        // The container annotation holds several TldTag entries in its value member; each becomes
        // a separate tag that shares the same type's attributes and tag class.
        for (final Element e : roundEnv.getElementsAnnotatedWith(processingEnv.getElementUtils().getTypeElement("org.jboss.gravel.common.annotation.TldTags"))) {
            for (AnnotationMirror mirror : e.getAnnotationMirrors()) {
                // Mirrors are matched by simple name only, so any annotation type named TldTags in
                // any package is handled the same way.
                if (mirror.getAnnotationType().asElement().getSimpleName().contentEquals("TldTags")) {
                    for (Map.Entry<? extends ExecutableElement, ? extends AnnotationValue> entry : mirror.getElementValues().entrySet()) {
                        if (entry.getKey().getSimpleName().contentEquals("value")) {
                            @SuppressWarnings({ "unchecked" })
                            List<AnnotationMirror> mirrorList = (List<AnnotationMirror>) entry.getValue().getValue();
                            for (AnnotationMirror innerMirror : mirrorList) {
                                final TldTagAnnotation annotation = getTldTagAnnotation((TypeElement) e, innerMirror);
                                if (annotation != null) {
                                    addToTagLib(tagLibMap, ((PackageElement) ((TypeElement) e).getEnclosingElement()).getQualifiedName().toString(), annotation);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Every library in the map is written, including one with no tags, which still gets its
        // header elements.
        for (TldTagLibAnnotation annotation : tagLibMap.values()) {
            writeTagLib(annotation);
        }
        return true;
    }

    /**
     * Returns null unless the mirror's type has the simple name TldAttribute.
     * getElementValuesWithDefaults fills in the declared defaults for members the user left out,
     * so later comparisons with "" and "void" see those defaults rather than missing entries.
     * Members with other names are ignored.
     */
    private TldAttributeAnnotation getTldAttributeAnnotation(final AnnotationMirror mirror) {
        if (! mirror.getAnnotationType().asElement().getSimpleName().contentEquals("TldAttribute")) {
            return null;
        }
        final TldAttributeAnnotation annotation = new TldAttributeAnnotation();
        Map<? extends ExecutableElement, ? extends AnnotationValue> values = env.getElementUtils().getElementValuesWithDefaults(mirror);
        for (Map.Entry<? extends ExecutableElement, ? extends AnnotationValue> entry : values.entrySet()) {
            ExecutableElement element = entry.getKey();
            AnnotationValue value = entry.getValue();
            Name simpleName = element.getSimpleName();
            if (simpleName.contentEquals("name")) {
                annotation.setName(value);
                continue;
            }
            if (simpleName.contentEquals("description")) {
                annotation.setDescription(value);
                continue;
            }
            if (simpleName.contentEquals("required")) {
                annotation.setRequired(value);
                continue;
            }
            if (simpleName.contentEquals("rtexprvalue")) {
                annotation.setRtexprvalue(value);
                continue;
            }
            if (simpleName.contentEquals("forbid")) {
                annotation.setForbid(value);
                continue;
            }
            if (simpleName.contentEquals("deferredType")) {
                annotation.setDeferredType(value);
                continue;
            }
            if (simpleName.contentEquals("type")) {
                annotation.setType(value);
                continue;
            }
        }
        return annotation;
    }

    /**
     * Uses the first TldAttribute found on a method, and ignores any further ones. The method's
     * return type becomes the fallback deferred type, and a getter name gives a fallback attribute
     * name: getMaxRows gives maxRows and isVisible gives visible. A bare "get" or "is", or a name
     * like value, leaves the default name null.
     */
    private TldAttributeAnnotation getTldAttributeAnnotation(final ExecutableElement executableElement) {
        for (AnnotationMirror mirror : executableElement.getAnnotationMirrors()) {
            TldAttributeAnnotation annotation = getTldAttributeAnnotation(mirror);
            if (annotation != null) {
                annotation.setDefaultDeferredType(executableElement.getReturnType());
                String simpleNameString = executableElement.getSimpleName().toString();
                StringBuilder nameBuilder;
                if (simpleNameString.startsWith("get") && simpleNameString.length() > 3) {
                    nameBuilder = new StringBuilder(simpleNameString.length());
                    nameBuilder.append(Character.toLowerCase(simpleNameString.charAt(3)));
                    nameBuilder.append(simpleNameString.substring(4));
                    annotation.setDefaultName(nameBuilder.toString());
                } else if (simpleNameString.startsWith("is") && simpleNameString.length() > 2) {
                    nameBuilder = new StringBuilder(simpleNameString.length());
                    nameBuilder.append(Character.toLowerCase(simpleNameString.charAt(2)));
                    nameBuilder.append(simpleNameString.substring(3));
                    annotation.setDefaultName(nameBuilder.toString());
                }
                return annotation;
            }
        }
        return null;
    }

    /**
     * Returns null unless the mirror is a TldTag. The attributes member is an array, so its value
     * is a list whose entries each wrap a nested annotation mirror; entries that are not
     * TldAttribute are dropped.
     */
    private TldTagAnnotation getTldTagAnnotation(final AnnotationMirror mirror) {
        if (! mirror.getAnnotationType().asElement().getSimpleName().contentEquals("TldTag")) {
            return null;
        }
        final TldTagAnnotation annotation = new TldTagAnnotation();
        Map<? extends ExecutableElement, ? extends AnnotationValue> values = env.getElementUtils().getElementValuesWithDefaults(mirror);
        for (Map.Entry<? extends ExecutableElement, ? extends AnnotationValue> entry : values.entrySet()) {
            ExecutableElement element = entry.getKey();
            AnnotationValue value = entry.getValue();
            Name simpleName = element.getSimpleName();
            if (simpleName.contentEquals("name")) {
                annotation.setName(value);
                continue;
            }
            if (simpleName.contentEquals("description")) {
                annotation.setDescription(value);
                continue;
            }
            if (simpleName.contentEquals("tagClass")) {
                annotation.setTagClass(value);
                continue;
            }
            if (simpleName.contentEquals("teiClass")) {
                annotation.setTeiClass(value);
                continue;
            }
            if (simpleName.contentEquals("bodyContent")) {
                annotation.setBodyContent(value);
                continue;
            }
            if (simpleName.contentEquals("attributes")) {
                @SuppressWarnings({ "unchecked" })
                List<AnnotationValue> attributeList = (List<AnnotationValue>) value.getValue();
                List<TldAttributeAnnotation> attributeAnnotations = annotation.getAttributes();
                for (AnnotationValue v : attributeList) {
                    TldAttributeAnnotation attributeAnnotation = getTldAttributeAnnotation((AnnotationMirror) v.getValue());
                    if (attributeAnnotation != null) {
                        attributeAnnotations.add(attributeAnnotation);
                    }
                }
                continue;
            }
        }
        return annotation;
    }

    /**
     * Builds the full tag for one annotation on one type. If the type is itself a JspTag, its
     * qualified name replaces the tagClass member. This is wrapped as an AnnotationValue whose
     * accept goes through visitString, so makeString yields that name. The type's Javadoc becomes
     * the fallback description, and evaluateType then adds the attributes.
     */
    private TldTagAnnotation getTldTagAnnotation(final TypeElement typeElement, final AnnotationMirror mirror) {
        TldTagAnnotation tldTagAnnotation = getTldTagAnnotation(mirror);
        if (tldTagAnnotation == null) return null;
        if (doesImplement(typeElement, "javax.servlet.jsp.tagext.JspTag")) {
            final String className = typeElement.getQualifiedName().toString();
            tldTagAnnotation.setTagClass(new AnnotationValue() {
                public Object getValue() {
                    return className;
                }

                public <R, P> R accept(final AnnotationValueVisitor<R, P> v, final P p) {
                    return v.visitString(className, p);
                }
            });
        }
        tldTagAnnotation.setDefaultDescription(env.getElementUtils().getDocComment(typeElement));
        // Both sets are shared through the whole recursive walk. Each type is therefore read once,
        // and the first annotated method of a given name, found from the subtype upward, wins over
        // same-named ones in supertypes.
        final Set<String> finishedMethods = hashSet();
        final Set<String> finishedTypes = hashSet();
        evaluateType(typeElement, finishedMethods, finishedTypes, tldTagAnnotation);
        // An attribute with neither an explicit name nor a getter name cannot be written. It is left
        // out, and reported unless it is forbidden, since a forbidden attribute is never written.
        for (Iterator<TldAttributeAnnotation> it = tldTagAnnotation.getAttributes().iterator(); it.hasNext();) {
            final TldAttributeAnnotation attribute = it.next();
            if ("".equals(makeString(attribute.getName())) && attribute.getDefaultName() == null) {
                it.remove();
                if (! "true".equals(makeString(attribute.getForbid()))) {
                    error("Tag " + makeString(tldTagAnnotation.getName()) + " has an attribute with no name", typeElement);
                }
            }
        }
        return tldTagAnnotation;
    }

    /**
     * Recursively compares qualified names over the type, its superclass chain and all
     * superinterfaces, and returns true on the first match. The superclass of Object or of an
     * interface is not a DeclaredType, which ends that branch.
     */
    private boolean doesImplement(TypeElement typeElement, String typeName) {
        if (typeName.equals(typeElement.getQualifiedName().toString())) {
            return true;
        }
        final TypeMirror superClassMirror = typeElement.getSuperclass();
        if (superClassMirror instanceof DeclaredType) {
            if (doesImplement((TypeElement) ((DeclaredType) superClassMirror).asElement(), typeName)) {
                return true;
            }
        }
        for (TypeMirror interfaceMirror : typeElement.getInterfaces()) {
            if (interfaceMirror instanceof DeclaredType) {
                if (doesImplement((TypeElement) ((DeclaredType) interfaceMirror).asElement(), typeName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the tag for the first annotation on the type that is a TldTag, or null if there is
     * none; later TldTag mirrors on the same type are not read.
     */
    private TldTagAnnotation getTldTagAnnotation(final TypeElement typeElement) {
        for (AnnotationMirror mirror : typeElement.getAnnotationMirrors()) {
            final TldTagAnnotation tldTagAnnotation = getTldTagAnnotation(typeElement, mirror);
            if (tldTagAnnotation != null) {
                return tldTagAnnotation;
            }
        }
        return null;
    }

    /**
     * Walks up the package name until a library is found. Example: a tag in a.b.c with a library
     * only on a.b checks a.b.c, strips to a.b and adds the tag there. When no prefix has a
     * library, the loop ends at a name without a dot and the tag is dropped without a diagnostic.
     */
    private void addToTagLib(final Map<String, TldTagLibAnnotation> packages, String pkgName, final TldTagAnnotation tldTagAnnotation) {
        do {
            if (packages.containsKey(pkgName)) {
                packages.get(pkgName).getTags().add(tldTagAnnotation);
                return;
            }
            final int index = pkgName.lastIndexOf('.');
            if (index == -1) {
                return;
            }
            pkgName = pkgName.substring(0, index);
        } while (true);
    }

    /**
     * Depth-first walk: the type's own TldAttributes entries first, then its annotated methods,
     * then the superclass, then each interface. finishedTypes stops a type reached by two paths,
     * such as a shared interface, from adding its attributes twice.
     */
    private void evaluateType(final TypeElement typeElement, final Set<String> finishedMethods, final Set<String> finishedTypes, final TldTagAnnotation tldTagAnnotation) {
        // The string form of the element serves only as the identity key for finishedTypes.
        final String typeName = typeElement.toString();
        if (finishedTypes.contains(typeName)) {
            return;
        }
        finishedTypes.add(typeName);
        final List<TldAttributeAnnotation> attributeAnnotations = tldTagAnnotation.getAttributes();
        for (AnnotationMirror mirror : typeElement.getAnnotationMirrors()) {
            Name simpleName = mirror.getAnnotationType().asElement().getSimpleName();
            // Attributes listed in class-level TldAttributes get no getter-derived name or
            // return-type deferred type, so they need an explicit name or they are removed
            // afterwards.
            if (simpleName.contentEquals("TldAttributes")) {
                Map<? extends ExecutableElement, ? extends AnnotationValue> values = env.getElementUtils().getElementValuesWithDefaults(mirror);
                for (Map.Entry<? extends ExecutableElement, ? extends AnnotationValue> entry : values.entrySet()) {
                    ExecutableElement element = entry.getKey();
                    AnnotationValue value = entry.getValue();
                    Name memberName = element.getSimpleName();
                    if (memberName.contentEquals("value")) {
                        @SuppressWarnings({ "unchecked" })
                        List<AnnotationMirror> mirrorList = (List<AnnotationMirror>) value.getValue();
                        for (AnnotationMirror innerMirror : mirrorList) {
                            TldAttributeAnnotation tldAttributeAnnotation = getTldAttributeAnnotation(innerMirror);
                            if (tldAttributeAnnotation != null) {
                                attributeAnnotations.add(tldAttributeAnnotation);
                            }
                        }
                        continue;
                    }
                }
            }
        }
        // Enclosed executables include constructors as well as methods; either is only used if it
        // carries TldAttribute. A name is recorded only when annotated, so an unannotated override
        // does not hide an annotated method further up. Overloads share one name, so only the
        // first annotated overload counts.
        for (Element e : typeElement.getEnclosedElements()) if (e instanceof ExecutableElement) {
            ExecutableElement ee = (ExecutableElement) e;
            final String simpleNameString = ee.getSimpleName().toString();
            if (finishedMethods.contains(simpleNameString)) {
                continue;
            }
            TldAttributeAnnotation annotation = getTldAttributeAnnotation(ee);
            if (annotation != null) {
                attributeAnnotations.add(annotation);
                finishedMethods.add(simpleNameString);
            }
        }
        // Subtype members are processed before the superclass is visited; that order is what lets
        // a subclass's annotated getter take precedence over the inherited one.
        final TypeMirror superclassMirror = typeElement.getSuperclass();
        if (superclassMirror instanceof DeclaredType) {
            final Element element = ((DeclaredType) superclassMirror).asElement();
            if (element instanceof TypeElement) {
                evaluateType((TypeElement) element, finishedMethods, finishedTypes, tldTagAnnotation);
            }
        }
        for (TypeMirror interfaceMirror: typeElement.getInterfaces()) {
            if (interfaceMirror instanceof DeclaredType) {
                final Element element = ((DeclaredType) interfaceMirror).asElement();
                if (element instanceof TypeElement) {
                    evaluateType((TypeElement) element, finishedMethods, finishedTypes, tldTagAnnotation);
                }
            }
        }
    }

    /**
     * Returns null unless the mirror is a TldTagLib. Members are read with their declared defaults
     * filled in, and unknown member names are ignored.
     */
    private TldTagLibAnnotation getTldTagLibAnnotation(final AnnotationMirror mirror) {
        if (! mirror.getAnnotationType().asElement().getSimpleName().contentEquals("TldTagLib")) {
            return null;
        }
        final TldTagLibAnnotation annotation = new TldTagLibAnnotation();
        Map<? extends ExecutableElement, ? extends AnnotationValue> values = env.getElementUtils().getElementValuesWithDefaults(mirror);
        for (Map.Entry<? extends ExecutableElement, ? extends AnnotationValue> entry : values.entrySet()) {
            ExecutableElement element = entry.getKey();
            AnnotationValue value = entry.getValue();
            Name simpleName = element.getSimpleName();
            if (simpleName.contentEquals("tlibVersion")) {
                annotation.setTlibVersion(value);
                continue;
            }
            if (simpleName.contentEquals("jspVersion")) {
                annotation.setJspVersion(value);
                continue;
            }
            if (simpleName.contentEquals("fileName")) {
                annotation.setFileName(value);
                continue;
            }
            if (simpleName.contentEquals("shortName")) {
                annotation.setShortName(value);
                continue;
            }
            if (simpleName.contentEquals("description")) {
                annotation.setDescription(value);
                continue;
            }
            if (simpleName.contentEquals("uri")) {
                annotation.setUri(value);
                continue;
            }
        }
        return annotation;
    }

    /**
     * Uses the first TldTagLib on the package and gives it the package's Javadoc as a fallback
     * description; returns null when the package has none.
     */
    private TldTagLibAnnotation getTldTagLibAnnotation(final PackageElement packageElement) {
        TldTagLibAnnotation annotation = null;
        for (AnnotationMirror mirror : packageElement.getAnnotationMirrors()) {
            annotation = getTldTagLibAnnotation(mirror);
            if (annotation != null) {
                annotation.setDefaultDescription(env.getElementUtils().getDocComment(packageElement));
                break;
            }
        }
        return annotation;
    }

    /**
     * Diagnostic helpers over the cached Messager; the error overload that takes an element
     * attaches the message to that element's source position.
     */
    private void warn(CharSequence msg) {
        messager.printMessage(Diagnostic.Kind.WARNING, msg);
    }

    private void error(CharSequence msg) {
        messager.printMessage(Diagnostic.Kind.ERROR, msg);
    }

    private void error(CharSequence msg, final Element e) {
        messager.printMessage(Diagnostic.Kind.ERROR, msg, e);
    }

    private void note(CharSequence msg) {
        messager.printMessage(Diagnostic.Kind.NOTE, msg);
    }

    /**
     * Writes one library as an XML resource. The empty package argument makes fileName a path
     * relative to the root of the class output location. Output order is the header elements, then
     * tags sorted by name, each with its attributes sorted by name. Newlines and indentation are
     * emitted as explicit character events, so the file is indented even though the StAX writer
     * adds no formatting.
     */
    private void writeTagLib(final TldTagLibAnnotation annotation) {
        try {
            AnnotationValue fileNameValue = annotation.getFileName();
            // With defaults filled in, this is null only when the annotation type declares no
            // fileName member; no file is created in that case.
            if (fileNameValue == null) {
                error("TagLib is missing fileName");
                return;
            }
            final Writer stream = filer.createResource(StandardLocation.CLASS_OUTPUT, "", makeString(fileNameValue)).openWriter();
            try {
                final XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(stream);
                try {
                    writer.writeStartDocument("UTF-8", "1.0");
                    writer.writeCharacters("\n\n");
                    // writeDTD copies the string into the output verbatim.
                    writer.writeDTD("<!DOCTYPE taglib PUBLIC \"-//Sun Microsystems, Inc.//DTD JSP Tag Library 1.2//EN\" \"http://java.sun.com/dtd/web-jsptaglibrary_1_2.dtd\">");
                    writer.writeCharacters("\n\n");
                    writer.writeStartElement("taglib");
                    writer.writeDefaultNamespace("http://java.sun.com/xml/ns/javaee");
                    writer.writeNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
                    writer.writeAttribute("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation", "http://java.sun.com/xml/ns/javaee http://java.sun.com/xml/ns/javaee/web-jsptaglibrary_2_1.xsd");
                    writer.writeAttribute("version", "2.1");
                    writer.writeCharacters("\n");
                    writer.writeCharacters("    ");
                    writer.writeStartElement("tlib-version");
                    writer.writeCharacters(makeString(annotation.getTlibVersion()));
                    writer.writeEndElement();
                    writer.writeCharacters("\n");
                    writer.writeCharacters("    ");
                    writer.writeStartElement("short-name");
                    writer.writeCharacters(makeString(annotation.getShortName()));
                    writer.writeEndElement();
                    writer.writeCharacters("\n");
                    writer.writeCharacters("    ");
                    writer.writeStartElement("uri");
                    writer.writeCharacters(makeString(annotation.getUri()));
                    writer.writeEndElement();
                    writer.writeCharacters("\n");
                    writer.writeCharacters("    ");
                    writer.writeStartElement("description");
                    // An empty explicit description falls back to the Javadoc. That text is
                    // trimmed, and the spaces around each line break are replaced by a break plus
                    // eight spaces. Example: "  Tags for\n   tables " becomes "Tags for", a line
                    // break, and eight spaces before "tables".
                    String data = makeString(annotation.getDescription());
                    if (data == null || "".equals(data)) {
                        final String commentText = annotation.getDefaultDescription();
                        if (commentText == null) {
                            data = "";
                        } else {
                            data = commentText.trim().replaceAll(" *\n *","\n        ");
                        }
                    }
                    // CDATA keeps markup from Javadoc text unescaped in the output.
                    writer.writeCData(data);
                    writer.writeEndElement();
                    writer.writeCharacters("\n");
                    List<TldTagAnnotation> tags = annotation.getTags();
                    // Sorting is in place on the library's own list and ignores case, so the tag
                    // order in the file does not depend on the order the types were discovered in.
                    Collections.sort(tags, new Comparator<TldTagAnnotation>() {
                        public int compare(TldTagAnnotation o1, TldTagAnnotation o2) {
                            return makeString(o1.getName()).compareToIgnoreCase(makeString(o2.getName()));
                        }
                    });
                    for (TldTagAnnotation tagAnnotation: tags) {
                        writer.writeCharacters("\n");
                        writer.writeCharacters("    ");
                        writer.writeStartElement("tag");
                        writer.writeCharacters("\n");
                        writer.writeCharacters("        ");
                        writer.writeStartElement("name");
                        writer.writeCharacters(makeString(tagAnnotation.getName()));
                        writer.writeEndElement();
                        writer.writeCharacters("\n");
                        writer.writeCharacters("        ");
                        final String tagClassString = makeString(tagAnnotation.getTagClass());
                        // "void" is how makeString renders a void class literal, so that value
                        // gives an empty tag-class element instead of a class name.
                        if ("void".equals(tagClassString)) {
                            writer.writeEmptyElement("tag-class");
                        } else {
                            writer.writeStartElement("tag-class");
                            writer.writeCharacters(tagClassString);
                            writer.writeEndElement();
                        }
                        writer.writeCharacters("\n");
                        writer.writeCharacters("        ");
                        final String teiClassString = makeString(tagAnnotation.getTeiClass());
                        if ("void".equals(teiClassString)) {
                            writer.writeEmptyElement("tei-class");
                        } else {
                            writer.writeStartElement("tei-class");
                            writer.writeCharacters(teiClassString);
                            writer.writeEndElement();
                        }
                        writer.writeCharacters("\n");
                        writer.writeCharacters("        ");
                        writer.writeStartElement("body-content");
                        writer.writeCharacters(makeString(tagAnnotation.getBodyContent()));
                        writer.writeEndElement();
                        writer.writeCharacters("\n");
                        writer.writeCharacters("        ");
                        writer.writeStartElement("description");
                        String tagData = makeString(tagAnnotation.getDescription());
                        // Same Javadoc fallback and re-indenting as for the library description,
                        // driven by the type's doc comment.
                        if ("".equals(tagData)) {
                            final String tagCommentText = tagAnnotation.getDefaultDescription();
                            if (tagCommentText == null) {
                                tagData = "";
                            } else {
                                tagData = tagCommentText.trim().replaceAll(" *\n *","\n        ");
                            }
                        }
                        writer.writeCData(tagData);
                        writer.writeEndElement();
                        writer.writeCharacters("\n");
                        List<TldAttributeAnnotation> attributeAnnotations = tagAnnotation.getAttributes();
                        // Sorts by the explicit name, or by the getter-derived name when the
                        // explicit one is empty; this matches the rule used for the name element
                        // below. Nameless attributes were already removed when the tag was built.
                        Collections.sort(attributeAnnotations, new Comparator<TldAttributeAnnotation>() {
                            public int compare(TldAttributeAnnotation o1, TldAttributeAnnotation o2) {
                                String attribute1Name = makeString(o1.getName());
                                String attribute2Name = makeString(o2.getName());
                                if (attribute1Name == null || "".equals(attribute1Name)) {
                                    attribute1Name = o1.getDefaultName();
                                }
                                if (attribute2Name == null || "".equals(attribute2Name)) {
                                    attribute2Name = o2.getDefaultName();
                                }
                                return attribute1Name.compareToIgnoreCase(attribute2Name);
                            }
                        });
                        for (TldAttributeAnnotation attributeAnnotation: attributeAnnotations) {
                            // Forbidden attributes take part in sorting but produce no output at
                            // all.
                            if ("true".equals(makeString(attributeAnnotation.getForbid()))) {
                                continue;
                            }
                            writer.writeCharacters("        ");
                            writer.writeStartElement("attribute");
                            writer.writeCharacters("\n");
                            writer.writeCharacters("            ");
                            writer.writeStartElement("name");
                            String attributeName = makeString(attributeAnnotation.getName());
                            if (attributeName == null || "".equals(attributeName)) {
                                writer.writeCharacters(attributeAnnotation.getDefaultName());
                            } else {
                                writer.writeCharacters(attributeName);
                            }
                            writer.writeEndElement();
                            writer.writeCharacters("\n");
                            writer.writeCharacters("            ");
                            writer.writeStartElement("required");
                            writer.writeCharacters(makeString(attributeAnnotation.getRequired()));
                            writer.writeEndElement();
                            writer.writeCharacters("\n");
                            writer.writeCharacters("            ");
                            writer.writeStartElement("rtexprvalue");
                            writer.writeCharacters(makeString(attributeAnnotation.getRtexprvalue()));
                            writer.writeEndElement();
                            writer.writeCharacters("\n");
                            writer.writeCharacters("            ");
                            writer.writeStartElement("description");
                            writer.writeCData(makeString(attributeAnnotation.getDescription()));
                            writer.writeEndElement();
                            writer.writeCharacters("\n");
                            // A type other than "void" produces a plain type element. Otherwise a
                            // deferred-value element is written, and its type is chosen in order:
                            // the deferredType member, then the getter's return type, then
                            // java.lang.String. Example: getRows() returning int, with both
                            // members left at void, gives deferred type int.
                            final String typeString = makeString(attributeAnnotation.getType());
                            final String deferredTypeString = makeString(attributeAnnotation.getDeferredType());
                            if (! "void".equals(typeString)) {
                                writer.writeCharacters("            ");
                                writer.writeStartElement("type");
                                writer.writeCharacters(typeString);
                                writer.writeEndElement();
                                writer.writeCharacters("\n");
                            } else {
                                writer.writeCharacters("            ");
                                writer.writeStartElement("deferred-value");
                                writer.writeCharacters("\n");
                                writer.writeCharacters("                ");
                                writer.writeStartElement("type");
                                if (! "void".equals(deferredTypeString)) {
                                    writer.writeCharacters(deferredTypeString);
                                } else {
                                    final TypeMirror defaultDeferredType = attributeAnnotation.getDefaultDeferredType();
                                    if (defaultDeferredType != null) {
                                        writer.writeCharacters(defaultDeferredType.toString());
                                    } else {
                                        writer.writeCharacters("java.lang.String");
                                    }
                                }
                                writer.writeEndElement();
                                writer.writeCharacters("\n");
                                writer.writeCharacters("            ");
                                // Closes the deferred-value element opened above, after its nested
                                // type element.
                                writer.writeEndElement();
                                writer.writeCharacters("\n");
                            }
                            // end attribute
                            writer.writeCharacters("        ");
                            writer.writeEndElement();
                            writer.writeCharacters("\n");
                        }
                        // end tag
                        writer.writeCharacters("    ");
                        writer.writeEndElement();
                        writer.writeCharacters("\n");
                    }
                    // Closes the root taglib element after the last tag.
                    writer.writeEndElement();
                    writer.writeCharacters("\n");
                    // Flushing before close pushes buffered events into the Writer. Closing an
                    // XMLStreamWriter does not close its underlying output, so the Writer is
                    // flushed and closed separately in the outer finally.
                    writer.flush();
                } finally {
                    writer.close();
                }
                stream.flush();
            } finally {
                stream.close();
            }
        } catch (Exception ex) {
            error("Error writing file: " + ex.getMessage());
        }
    }

    /**
     * The visitor's default action is toString on the unwrapped value. Strings come back
     * unchanged, booleans as "true" or "false", class literals as their type name (void gives
     * "void"), and enum constants as their name.
     */
    private String makeString(final AnnotationValue value) {
        return value.accept(annotationValueToStringVisitor, null);
    }

    /**
     * One visitor instance serves every makeString call; it holds no per-call state.
     */
    private final AnnotationValueToStringVisitor annotationValueToStringVisitor = new AnnotationValueToStringVisitor();

    /**
     * Only defaultAction is overridden, and the base visitor's methods fall back to it for each
     * value kind, so one toString rule covers all values.
     */
    private final class AnnotationValueToStringVisitor extends SimpleAnnotationValueVisitor6<String, Void> {
        @Override
        protected String defaultAction(final Object o, final Void aVoid) {
            return o.toString();
        }
    }
}
