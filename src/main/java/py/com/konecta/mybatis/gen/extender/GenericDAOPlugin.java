/*
 * Extends MyBatis Generator with two kinds of extra Java source: one abstract GenericDAO base
 * class for the whole context and one concrete DAO subclass for each introspected table. The
 * context hook builds GenericDAO<P, ID, E, M>, whose generated methods find the same-named method
 * on the object returned by getMapper() and call it by reflection. The per-table hook emits a CDI
 * request-scoped class that extends GenericDAO with the table's record, key, example and mapper
 * types in that order, and implements getMapper() with an injected mapper field. Both hooks build
 * the GenericDAO package the same way, by replacing "model" with "dao" in the model target
 * package, so the subclass's import names the package GenericDAO was written to.
 */
package py.com.konecta.mybatis.gen.extender;

import java.util.ArrayList;
import java.util.List;

import org.mybatis.generator.api.GeneratedJavaFile;
import org.mybatis.generator.api.IntrospectedColumn;
import org.mybatis.generator.api.IntrospectedTable;
import org.mybatis.generator.api.PluginAdapter;
import org.mybatis.generator.api.dom.java.Field;
import org.mybatis.generator.api.dom.java.FullyQualifiedJavaType;
import org.mybatis.generator.api.dom.java.JavaVisibility;
import org.mybatis.generator.api.dom.java.Method;
import org.mybatis.generator.api.dom.java.Parameter;
import org.mybatis.generator.api.dom.java.TopLevelClass;

/**
 * Holds no state of its own; every hook reads only the inherited generator context and the table
 * passed in.
 */
public class GenericDAOPlugin extends PluginAdapter {

    @Override
    public boolean validate(List<String> warnings) {
        // Accepting every configuration keeps the plugin active without adding any warnings.
        return true;
    }

    /**
     * Picks the Java type used as ID in GenericDAO: the generated key class if there is one, else
     * the single key column's type, else the record type. For example, a table with one BIGINT key
     * and no key class yields the column's type, such as java.lang.Long.
     */
    public String getPrimaryKeyFullyQualifiedName(IntrospectedTable introspectedTable) {
        if (introspectedTable.getRules().generatePrimaryKeyClass()) {
            return introspectedTable.getPrimaryKeyType();
        } else {
            // The else branch also covers tables with no key columns at all, not only composite
            // keys, so both fall back to the base record type.
            if (introspectedTable.getPrimaryKeyColumns().size() == 1) {
                IntrospectedColumn col = introspectedTable.getPrimaryKeyColumns().get(0);
                return col.getFullyQualifiedJavaType().getFullyQualifiedName();
            } else {
                return introspectedTable.getBaseRecordType();
            }
        }
    }

    /**
     * When no base record class is generated, the key type stands in for P, so P and ID end up the
     * same type.
     */
    public String getBaseRecordFullyQualifiedName(IntrospectedTable introspectedTable) {
        if (introspectedTable.getRules().generateBaseRecordClass()) {
            return introspectedTable.getBaseRecordType();
        } else {
            return getPrimaryKeyFullyQualifiedName(introspectedTable);
        }
    }

    @Override
    public List<GeneratedJavaFile> contextGenerateAdditionalJavaFiles() {

        // replaceAll treats "model" as a regex and replaces every match, so "com.acme.model"
        // becomes "com.acme.dao", but "model" inside any other segment is also rewritten.
        String packageBase = context.getJavaModelGeneratorConfiguration().getTargetPackage().replaceAll("model", "dao");

        FullyQualifiedJavaType topLevelClassType = new FullyQualifiedJavaType(packageBase.concat(".GenericDAO"));

        // These bare names become the class's type variables and are printed as written, so they
        // must match the letters used in the body lines below.
        FullyQualifiedJavaType modelClassType = new FullyQualifiedJavaType("P");
        FullyQualifiedJavaType modelClassClazzType = new FullyQualifiedJavaType("Class<P>");

        FullyQualifiedJavaType idClassType = new FullyQualifiedJavaType("ID");
        // The bound is written as text and resolves through the java.io.Serializable import added
        // further down.
        FullyQualifiedJavaType idExtendsClassType = new FullyQualifiedJavaType("ID extends Serializable");

        FullyQualifiedJavaType exampleClassType = new FullyQualifiedJavaType("E");
        FullyQualifiedJavaType exampleClassClazzType = new FullyQualifiedJavaType("Class<E>");

        FullyQualifiedJavaType mapperClassType = new FullyQualifiedJavaType("M");

        TopLevelClass daoClass = new TopLevelClass(topLevelClassType);

        daoClass.setVisibility(JavaVisibility.PUBLIC);
        daoClass.setAbstract(true);

        // The order P, ID, E, M is what the constructor's argument indices 0 and 2 rely on; each
        // table subclass must pass its arguments in the same order.
        topLevelClassType.addTypeArgument(modelClassType);
        topLevelClassType.addTypeArgument(idExtendsClassType);
        topLevelClassType.addTypeArgument(exampleClassType);
        topLevelClassType.addTypeArgument(mapperClassType);

        Method m;

        m = new Method();
        m.setConstructor(true);
        m.setName("GenericDAO");
        m.setVisibility(JavaVisibility.PUBLIC);
        // The constructor runs in the concrete subclass, so getClass() is that subclass, and its
        // generic superclass is normally GenericDAO with real type arguments.
        m.addBodyLine("Type genericSuperClass = getClass().getGenericSuperclass();");
        m.addBodyLine("ParameterizedType parametrizedType = null;");
        m.addBodyLine("while (parametrizedType == null) {");
        m.addBodyLine("if (genericSuperClass instanceof ParameterizedType) {");
        m.addBodyLine("parametrizedType = (ParameterizedType) genericSuperClass;");
        m.addBodyLine("} else {");
        // Climbs one level when the class in hand is a plain subclass of a generated DAO, for
        // example a proxy or a hand-written subclass, until a parameterized superclass is reached.
        m.addBodyLine("genericSuperClass = ((Class<?>) genericSuperClass).getGenericSuperclass();");
        m.addBodyLine("}");
        m.addBodyLine("}");
        // posiciones de P y E para esto tiene que estar en este orden la declaracion: <P,ID,E,M>
        m.addBodyLine("this.pojoClass = (Class<P>) parametrizedType.getActualTypeArguments()[0];");
        m.addBodyLine("this.exampleClass = (Class<E>) parametrizedType.getActualTypeArguments()[2];");
        daoClass.addMethod(m);

        /* METHOD ---- */
        m = new Method();
        m.setConstructor(false);
        // Added with no body lines; each generated table DAO overrides it to return its injected
        // mapper, and every other method here obtains the mapper only through this call.
        m.setName("getMapper");
        m.setReturnType(mapperClassType);
        m.setVisibility(JavaVisibility.PUBLIC);
        daoClass.addMethod(m);

        /* METHOD ---- */
        m = new Method();
        m.setName("countByExample");
        m.setVisibility(JavaVisibility.PUBLIC);
        m.setReturnType(FullyQualifiedJavaType.getIntInstance());
        m.addException(new FullyQualifiedJavaType(Exception.class.getName()));
        m.addBodyLine("M mapper = getMapper();");
        // getMethod matches parameter types exactly, so the mapper must declare countByExample
        // with exactly the runtime class stored in exampleClass, or NoSuchMethodException is
        // thrown.
        m.addBodyLine("Method m = mapper.getClass().getMethod(\"countByExample\", exampleClass);");
        // Going through the string accepts either an int or a long count: a Long 42 becomes "42"
        // and then 42. A count beyond the int range makes Integer.valueOf throw
        // NumberFormatException.
        m.addBodyLine("int result = Integer.valueOf(String.valueOf(m.invoke(mapper, example)));");
        m.addBodyLine("return result;");
        m.addParameter(new Parameter(exampleClassType, "example"));
        daoClass.addMethod(m);

        /* METHOD ---- */
        m = new Method();
        m.setName("deleteByExample");
        m.setVisibility(JavaVisibility.PUBLIC);
        m.setReturnType(FullyQualifiedJavaType.getIntInstance());
        m.addException(new FullyQualifiedJavaType(Exception.class.getName()));
        m.addBodyLine("M mapper = getMapper();");
        m.addBodyLine("Method m = mapper.getClass().getMethod(\"deleteByExample\", exampleClass);");
        // The cast assumes the mapper method returns an int or Integer; any other return type
        // fails here with ClassCastException.
        m.addBodyLine("int result = (Integer) m.invoke(mapper, example);");
        m.addBodyLine("return result;");
        m.addParameter(new Parameter(exampleClassType, "example"));
        daoClass.addMethod(m);

        /* METHOD ---- */
        m = new Method();
        m.setName("selectByExample");
        m.setVisibility(JavaVisibility.PUBLIC);
        m.setReturnType(new FullyQualifiedJavaType("List<P>"));
        m.addException(new FullyQualifiedJavaType(Exception.class.getName()));
        m.addBodyLine("M mapper = getMapper();");
        m.addBodyLine("Method m = mapper.getClass().getMethod(\"selectByExample\", exampleClass);");
        m.addBodyLine("List<P> result = (List<P>) m.invoke(mapper, example);");
        m.addBodyLine("return result;");
        m.addParameter(new Parameter(exampleClassType, "example"));
        daoClass.addMethod(m);

        /* METHOD ---- */
        m = new Method();
        m.setName("selectOneByExample");
        m.setVisibility(JavaVisibility.PUBLIC);
        m.setReturnType(new FullyQualifiedJavaType("P"));
        m.addException(new FullyQualifiedJavaType(Exception.class.getName()));
        m.addBodyLine("M mapper = getMapper();");
        // Looks up selectByExample, not a separate mapper method, and narrows its list result to
        // one row.
        m.addBodyLine("Method m = mapper.getClass().getMethod(\"selectByExample\", exampleClass);");
        m.addBodyLine("List<P> result = (List<P>) m.invoke(mapper, example);");
        // Zero rows give null rather than an exception, one row gives that row, and two or more
        // rows throw the Exception below.
        m.addBodyLine("if (result == null || result.isEmpty()) {");
        m.addBodyLine("return null;");
        m.addBodyLine("} else if (result.size() == 1) {");
        m.addBodyLine("return result.get(0);");
        m.addBodyLine("} else {");
        m.addBodyLine("throw new Exception(\"La consulta retorno mas de un resultado\");");
        m.addBodyLine("}");
        m.addParameter(new Parameter(exampleClassType, "example"));
        daoClass.addMethod(m);

        /* METHOD ---- */
        m = new Method();
        m.setName("updateByExample");
        m.setVisibility(JavaVisibility.PUBLIC);
        m.setReturnType(FullyQualifiedJavaType.getIntInstance());
        m.addException(new FullyQualifiedJavaType(Exception.class.getName()));
        m.addBodyLine("M mapper = getMapper();");
        // The lookup needs both declared parameter types, record first and example second, to
        // equal pojoClass and exampleClass exactly.
        m.addBodyLine("Method m = mapper.getClass().getMethod(\"updateByExample\", pojoClass, exampleClass);");
        m.addBodyLine("int result = (Integer) m.invoke(mapper, record, example);");
        m.addBodyLine("return result;");
        m.addParameter(new Parameter(modelClassType, "record"));
        m.addParameter(new Parameter(exampleClassType, "example"));
        daoClass.addMethod(m);

        /* METHOD ---- */
        m = new Method();
        m.setName("updateByExampleSelective");
        m.setVisibility(JavaVisibility.PUBLIC);
        m.setReturnType(FullyQualifiedJavaType.getIntInstance());
        m.addException(new FullyQualifiedJavaType(Exception.class.getName()));
        m.addBodyLine("M mapper = getMapper();");
        m.addBodyLine("Method m = mapper.getClass().getMethod(\"updateByExampleSelective\", pojoClass, exampleClass);");
        m.addBodyLine("int result = (Integer) m.invoke(mapper, record, example);");
        m.addBodyLine("return result;");
        m.addParameter(new Parameter(modelClassType, "record"));
        m.addParameter(new Parameter(exampleClassType, "example"));
        daoClass.addMethod(m);

        /* METHOD ---- */
        m = new Method();
        m.setName("selectByPrimaryKey");
        m.setVisibility(JavaVisibility.PUBLIC);
        m.setReturnType(modelClassType);
        m.addException(new FullyQualifiedJavaType(Exception.class.getName()));
        m.addBodyLine("M mapper = getMapper();");
        // The lookup uses the runtime class of id, so a null id throws NullPointerException here,
        // and the mapper's parameter type must be exactly that class, for example Long rather than
        // a primitive long.
        m.addBodyLine("Method m = mapper.getClass().getMethod(\"selectByPrimaryKey\", id.getClass());");
        m.addBodyLine("P result = (P) m.invoke(mapper, id);");
        m.addBodyLine("return result;");
        m.addParameter(new Parameter(idClassType, "id"));
        daoClass.addMethod(m);

        /* METHOD ---- */
        m = new Method();
        m.setName("updateByPrimaryKeySelective");
        m.setVisibility(JavaVisibility.PUBLIC);
        m.setReturnType(FullyQualifiedJavaType.getIntInstance());
        m.addException(new FullyQualifiedJavaType(Exception.class.getName()));
        m.addBodyLine("M mapper = getMapper();");
        // Looks up the record-only overload by pojoClass, the record class found in the
        // constructor.
        m.addBodyLine("Method m = mapper.getClass().getMethod(\"updateByPrimaryKeySelective\", pojoClass);");
        m.addBodyLine("int result = (Integer) m.invoke(mapper, record);");
        m.addBodyLine("return result;");
        m.addParameter(new Parameter(modelClassType, "record"));
        daoClass.addMethod(m);

        /* METHOD ---- */
        m = new Method();
        m.setName("updateByPrimaryKey");
        m.setVisibility(JavaVisibility.PUBLIC);
        m.setReturnType(FullyQualifiedJavaType.getIntInstance());
        m.addException(new FullyQualifiedJavaType(Exception.class.getName()));
        m.addBodyLine("M mapper = getMapper();");
        m.addBodyLine("Method m = mapper.getClass().getMethod(\"updateByPrimaryKey\", pojoClass);");
        m.addBodyLine("int result = (Integer) m.invoke(mapper, record);");
        m.addBodyLine("return result;");
        m.addParameter(new Parameter(modelClassType, "record"));
        daoClass.addMethod(m);

        /* METHOD ---- */
        m = new Method();
        m.setName("deleteByPrimaryKey");
        m.setVisibility(JavaVisibility.PUBLIC);
        m.setReturnType(FullyQualifiedJavaType.getIntInstance());
        m.addException(new FullyQualifiedJavaType(Exception.class.getName()));
        m.addBodyLine("M mapper = getMapper();");
        // Same runtime-class lookup as selectByPrimaryKey, with the same null and exact-type
        // rules.
        m.addBodyLine("Method m = mapper.getClass().getMethod(\"deleteByPrimaryKey\", id.getClass());");
        m.addBodyLine("int result = (Integer) m.invoke(mapper, id);");
        m.addBodyLine("return result;");
        m.addParameter(new Parameter(idClassType, "id"));
        daoClass.addMethod(m);

        /* METHOD ---- */
        m = new Method();
        m.setName("insert");
        m.setVisibility(JavaVisibility.PUBLIC);
        m.setReturnType(FullyQualifiedJavaType.getIntInstance());
        m.addException(new FullyQualifiedJavaType(Exception.class.getName()));
        m.addBodyLine("M mapper = getMapper();");
        // insert and insertSelective differ only in which mapper method name is looked up.
        m.addBodyLine("Method m = mapper.getClass().getMethod(\"insert\", pojoClass);");
        m.addBodyLine("int result = (Integer) m.invoke(mapper, record);");
        m.addBodyLine("return result;");
        m.addParameter(new Parameter(modelClassType, "record"));
        daoClass.addMethod(m);

        /* METHOD ---- */
        m = new Method();
        m.setName("insertSelective");
        m.setVisibility(JavaVisibility.PUBLIC);
        m.setReturnType(FullyQualifiedJavaType.getIntInstance());
        m.addException(new FullyQualifiedJavaType(Exception.class.getName()));
        m.addBodyLine("M mapper = getMapper();");
        m.addBodyLine("Method m = mapper.getClass().getMethod(\"insertSelective\", pojoClass);");
        m.addBodyLine("int result = (Integer) m.invoke(mapper, record);");
        m.addBodyLine("return result;");
        m.addParameter(new Parameter(modelClassType, "record"));
        daoClass.addMethod(m);

        // These imports cover the types named in the body lines and in the type parameter bound
        // above.
        daoClass.addImportedType("java.io.Serializable");
        daoClass.addImportedType("java.lang.reflect.Method");
        daoClass.addImportedType("java.lang.reflect.ParameterizedType");
        daoClass.addImportedType("java.lang.reflect.Type");
        daoClass.addImportedType("java.util.List");

        /* FIELD ---- */
        Field f;

        f = new Field();

        // Both fields are final and set only in the constructor from the resolved type arguments;
        // every reflective lookup above reads them.
        f.setFinal(true);
        f.setName("pojoClass");
        f.setType(modelClassClazzType);
        f.setVisibility(JavaVisibility.PRIVATE);

        daoClass.addField(f);

        /* FIELD ---- */
        f = new Field();

        f.setFinal(true);
        f.setName("exampleClass");
        f.setType(exampleClassClazzType);
        f.setVisibility(JavaVisibility.PRIVATE);

        daoClass.addField(f);

        // The file is written to the client generator's target project, so that configuration must
        // be present for this hook to succeed.
        GeneratedJavaFile javaFile = new GeneratedJavaFile(daoClass, context.getJavaClientGeneratorConfiguration().
                getTargetProject(), context.getJavaFormatter());
        List<GeneratedJavaFile> javaFiles = new ArrayList<>();
        javaFiles.add(javaFile);

        return javaFiles;
    }

    @Override
    public List<GeneratedJavaFile> contextGenerateAdditionalJavaFiles(IntrospectedTable introspectedTable) {

        // The short name resolves through the import added below, which names the package that
        // contextGenerateAdditionalJavaFiles() writes GenericDAO to.
        FullyQualifiedJavaType superClassType = new FullyQualifiedJavaType("GenericDAO");

        // Each of these four types is resolved from the table, and the type arguments below are
        // built from their short names.
        FullyQualifiedJavaType entityType = new FullyQualifiedJavaType(getBaseRecordFullyQualifiedName(introspectedTable));
        FullyQualifiedJavaType primaryKeyType = new FullyQualifiedJavaType(getPrimaryKeyFullyQualifiedName(introspectedTable));
        FullyQualifiedJavaType mapperType = new FullyQualifiedJavaType(introspectedTable.getMyBatis3JavaMapperType());
        FullyQualifiedJavaType exampleType = new FullyQualifiedJavaType(introspectedTable.getExampleType());

        // The type arguments use short names because the entity, id, example and mapper types are
        // imported below.
        FullyQualifiedJavaType entityTypeShort = new FullyQualifiedJavaType(entityType.getShortName());
        FullyQualifiedJavaType primaryKeyTypeShort = new FullyQualifiedJavaType(primaryKeyType.getShortName());
        FullyQualifiedJavaType exampleTypeShort = new FullyQualifiedJavaType(exampleType.getShortName());
        FullyQualifiedJavaType mapperTypeShort = new FullyQualifiedJavaType(mapperType.getShortName());

        // Record, key, example, mapper: this order must match GenericDAO's <P, ID, E, M>, since
        // its constructor reads indices 0 and 2 as the record and example classes.
        superClassType.addTypeArgument(entityTypeShort);
        superClassType.addTypeArgument(primaryKeyTypeShort);
        superClassType.addTypeArgument(exampleTypeShort);
        superClassType.addTypeArgument(mapperTypeShort);
        // Uses the same "model"-to-"dao" rewrite on the record's own package, so the table DAO
        // lands beside GenericDAO only when the record sits in the model target package.
        String basePackage = entityType.getPackageName().replaceAll("model", "dao");

        // Keeps the simple name of the configured DAO interface type but moves it into the dao
        // package.
        FullyQualifiedJavaType topLevelClassType = new FullyQualifiedJavaType(basePackage + "."
                + new FullyQualifiedJavaType(introspectedTable.getDAOInterfaceType()).getShortName());
        // The table's DAO interface type is replaced with this name, so anything that reads it
        // later in the run sees the class generated here.
        introspectedTable.setDAOInterfaceType(topLevelClassType.getFullyQualifiedName());

        TopLevelClass daoClass = new TopLevelClass(topLevelClassType);

        daoClass.setVisibility(JavaVisibility.PUBLIC);
        daoClass.setSuperClass(superClassType);
        // Each request gets its own DAO instance under CDI; the import below makes the annotation
        // resolve.
        daoClass.addAnnotation("@RequestScoped");

        daoClass.addImportedType(new FullyQualifiedJavaType("javax.enterprise.context.RequestScoped"));
        daoClass.addImportedType(new FullyQualifiedJavaType("javax.inject.Inject"));
        daoClass.addImportedType(new FullyQualifiedJavaType("org.mybatis.cdi.Mapper"));

        // Rebuilds GenericDAO's full name with the same expression the context hook used, so the
        // import points at the package it was written to.
        daoClass.addImportedType(context.getJavaModelGeneratorConfiguration().getTargetPackage()
                .replaceAll("model", "dao").concat(".").concat(superClassType.getShortName()));
        daoClass.addImportedType(entityType);
        daoClass.addImportedType(primaryKeyType);
        daoClass.addImportedType(mapperType);
        daoClass.addImportedType(exampleType);

        /*
         * 
         * field
         * 
         */
        Field field = new Field();

        field.setName("mapper");
        field.setVisibility(JavaVisibility.PRIVATE);
        // The mapper is supplied by CDI injection; the mybatis-cdi Mapper qualifier selects a
        // MyBatis mapper bean.
        field.addAnnotation("@Inject");
        field.addAnnotation("@Mapper");
        field.setType(mapperType);
        daoClass.addField(field);
        Method m;

        m = new Method();
        m.setConstructor(false);
        m.setName("getMapper");
        m.setVisibility(JavaVisibility.PUBLIC);
        // Implements the abstract class's getMapper with the concrete mapper type, narrowing
        // GenericDAO's M return type.
        m.addAnnotation("@Override"); 
        m.setReturnType(mapperTypeShort);
        m.addBodyLine("return mapper;");
        daoClass.addMethod(m);

        // Like the base class, this file goes to the client generator's target project, and the
        // hook returns it as a one-element list.
        GeneratedJavaFile javaFile = new GeneratedJavaFile(daoClass, context.getJavaClientGeneratorConfiguration().
                getTargetProject(), context.getJavaFormatter());
        List<GeneratedJavaFile> javaFiles = new ArrayList<>();
        javaFiles.add(javaFile);

        return javaFiles;
    }

}
