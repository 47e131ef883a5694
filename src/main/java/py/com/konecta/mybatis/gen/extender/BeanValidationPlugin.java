/*
 * MyBatis Generator plugin that writes Bean Validation annotations as source text onto generated
 * model fields, based on each column's nullability, JDBC type, length, scale and remarks. validate
 * reads two optional properties naming validation group classes and sets the flags and types that
 * modelFieldGenerated and addGroupsProperty later read, so validate must run first. Each field can
 * receive a @NotNull, plus a @Size or @Digits annotation, with Spanish messages. Column remarks
 * are escaped and appended to each message.
 */
package py.com.konecta.mybatis.gen.extender;

import java.sql.Types;
import java.util.List;

import org.mybatis.generator.api.IntrospectedColumn;
import org.mybatis.generator.api.IntrospectedTable;
import org.mybatis.generator.api.PluginAdapter;
import org.mybatis.generator.api.dom.java.Field;
import org.mybatis.generator.api.dom.java.FullyQualifiedJavaType;
import org.mybatis.generator.api.dom.java.TopLevelClass;

public class BeanValidationPlugin extends PluginAdapter {

	/**
	 * In Java source this is a backslash followed by n, so the generated literal holds an escape
	 * sequence rather than a real line break.
	 */
	private static final String JAVA_LINE_SEPARATOR_IN_STRING = "\\n";
	private static final String NOT_NULL_TYPE = "javax.validation.constraints.NotNull";
	private static final String DIGITS_TYPE = "javax.validation.constraints.Digits";
	private static final String SIZE_TYPE = "javax.validation.constraints.Size";

	/**
	 * The flags record whether the matching group type below was configured; the group types are
	 * only read while their flag is true.
	 */
	private boolean isNotNullIgnorable = false;
	private boolean isPrimaryKeyNotNullIgnorable = false;
	private FullyQualifiedJavaType ignoreNotNullValidationGroupType;
	private FullyQualifiedJavaType ignorePrimaryKeyNotNullValidationGroupType;

	/**
	 * A property that is missing or empty leaves its flag false. The method always returns true,
	 * so the plugin is never disabled by configuration.
	 */
	@Override
	public boolean validate(List<String> warnings) {
		String ignoreNotNullValidationGroupClass = 
				properties.getProperty("IgnoreNotNullValidationGroupClass");
		if ((ignoreNotNullValidationGroupClass != null) 
				&& (!ignoreNotNullValidationGroupClass.isEmpty())) {
			ignoreNotNullValidationGroupType = 
					new FullyQualifiedJavaType(ignoreNotNullValidationGroupClass);
			isNotNullIgnorable = true;
		} else {
			isNotNullIgnorable = false;
		}

		String ignorePrimaryKeyNotNullValidationGroupClass = 
				properties.getProperty("IgnorePrimaryKeyNotNullValidationGroupClass");
		if ((ignorePrimaryKeyNotNullValidationGroupClass != null)
				&& (!ignorePrimaryKeyNotNullValidationGroupClass.isEmpty())) {
			ignorePrimaryKeyNotNullValidationGroupType = 
					new FullyQualifiedJavaType(ignorePrimaryKeyNotNullValidationGroupClass);
			isPrimaryKeyNotNullIgnorable = true;
		} else {
			isPrimaryKeyNotNullIgnorable = false;
		}

		return true;
	}

	@Override
	public boolean modelFieldGenerated(Field field, 
			TopLevelClass topLevelClass, 
			IntrospectedColumn introspectedColumn, 
			IntrospectedTable introspectedTable, 
			ModelClassType modelClassType) {
		// A null column gets no annotations and goes straight to the adapter's default handling.
		if(introspectedColumn != null){

			if(!introspectedColumn.isNullable()){
				topLevelClass.addImportedType(NOT_NULL_TYPE);

				StringBuilder sb = new StringBuilder();
				sb.append("@NotNull(");
				// Only the primary-key group is applied here. Non-key columns get it, while key
				// columns and configurations without that property get a @NotNull with no groups.
				if (isPrimaryKeyNotNullIgnorable) {
					if (!introspectedTable.getPrimaryKeyColumns().contains(introspectedColumn)) {
						topLevelClass.addImportedType(ignorePrimaryKeyNotNullValidationGroupType);
						sb.append("groups = ");
						sb.append(ignorePrimaryKeyNotNullValidationGroupType.getShortName()).append(".class, ");
					}
				}
				sb.append("message = \"El campo ").append(introspectedColumn.getActualColumnName());
				sb.append(" no puede ser nulo.");

				if (introspectedColumn.getRemarks() != null 
						&& !(introspectedColumn.getRemarks().trim().equals(""))) {
					// The caller checks the remarks for null or blank first, because
					// agregarDescripcionDelCampo trims them without a null check.
					sb.append(agregarDescripcionDelCampo(introspectedColumn));
				}
				sb.append("\")");
				field.getAnnotations().add(sb.toString());



			}
			// This builder is separate from the @NotNull one, so a non-null VARCHAR column ends up
			// with both @NotNull and @Size.
			StringBuilder sb = new StringBuilder();
			// Only CHAR, VARCHAR, NUMERIC and INTEGER get a length annotation. Any other JDBC type
			// falls through the switch with none.
			switch(introspectedColumn.getJdbcType()){
			case Types.CHAR:
			case Types.VARCHAR:
				topLevelClass.addImportedType(SIZE_TYPE);
				sb.append("@Size(");
				if (isGroupsPropertyNeeded()) {
					sb.append(addGroupsProperty(topLevelClass, introspectedColumn, 
							introspectedTable, modelClassType));
				}
				// For VARCHAR(50) this produces @Size(max = 50, message = "La cantidad de
				// caracteres del campo NAME no debe ser mayor a 50.").
				sb.append("max = ").append(introspectedColumn.getLength()).append(", message = \"La cantidad de caracteres del campo ")
				.append(introspectedColumn.getActualColumnName())
				.append(" no debe ser mayor a ")
				.append(introspectedColumn.getLength()).append(".");
				if (introspectedColumn.getRemarks() != null 
						&& !(introspectedColumn.getRemarks().trim().equals(""))) {
					sb.append(agregarDescripcionDelCampo(introspectedColumn));
				}
				sb.append("\")");
				field.getAnnotations().add(sb.toString());
				break;
			case Types.NUMERIC:
			case Types.INTEGER:
				topLevelClass.addImportedType(DIGITS_TYPE);
				sb.append("@Digits(");
				if (isGroupsPropertyNeeded()) {
					sb.append(addGroupsProperty(topLevelClass, introspectedColumn, 
							introspectedTable, modelClassType));
				}
				// The integer digits are the length minus the scale. For NUMERIC(10,2) that gives
				// integer = 8, fraction = 2, and a message ending "no debe ser mayor a 8 enteros y
				// 2 decimales." With scale 0, the decimal clause is omitted.
				sb.append("integer = ").append(introspectedColumn.getLength() - introspectedColumn.getScale()).append(", fraction = ").append(introspectedColumn.getScale()).append(", message = \"La cantidad de digitos del campo ")
				.append(introspectedColumn.getActualColumnName())
				.append(" no debe ser mayor a ")
				.append(introspectedColumn.getLength() - introspectedColumn.getScale());
				if (introspectedColumn.getScale() > 0) {
					sb.append(" enteros y ").append(introspectedColumn.getScale()).append(" decimales");
				}
				sb.append(".");
				if (introspectedColumn.getRemarks() != null 
						&& !(introspectedColumn.getRemarks().trim().equals(""))) {
					sb.append(agregarDescripcionDelCampo(introspectedColumn));
				}
				sb.append("\")");
				field.getAnnotations().add(sb.toString());
				break;
			}
		}

		// Whether the field is kept is left to the adapter's default result.
		return super.modelFieldGenerated(field, topLevelClass, 
				introspectedColumn, introspectedTable, modelClassType);
	}
	
	/**
	 * Returns a "groups = ..., " prefix, or an empty string, which is inserted right after the
	 * opening parenthesis. The trailing comma and space let the caller append the remaining
	 * attributes directly.
	 */
	private String addGroupsProperty(TopLevelClass topLevelClass, 
			IntrospectedColumn introspectedColumn, 
			IntrospectedTable introspectedTable, 
			ModelClassType modelClassType) {
		StringBuilder sb = new StringBuilder();

		// The not-null group is imported whenever it is configured, even when the branch below
		// does not reference it.
		if (isNotNullIgnorable) {
			topLevelClass.addImportedType(ignoreNotNullValidationGroupType);
		}
		// When both properties are set, non-key columns list both groups in an array, and key
		// columns list only the not-null group. With only the primary-key group, non-key columns
		// list it and key columns get no groups.
		if (isNotNullIgnorable && isPrimaryKeyNotNullIgnorable) {
			if (!introspectedTable.getPrimaryKeyColumns().contains(introspectedColumn)) {
				topLevelClass.addImportedType(ignorePrimaryKeyNotNullValidationGroupType);
				sb.append("groups = {").append(ignoreNotNullValidationGroupType.getShortName()).append(".class, ");
				sb.append(ignorePrimaryKeyNotNullValidationGroupType.getShortName()).append(".class}, ");
			} else {
				sb.append("groups = ").append(ignoreNotNullValidationGroupType.getShortName());
				sb.append(".class, ");
			}
		} else if (isNotNullIgnorable) {
			sb.append("groups = ").append(ignoreNotNullValidationGroupType.getShortName());
			sb.append(".class, ");
		} else if (!introspectedTable.getPrimaryKeyColumns().contains(introspectedColumn)) {
			topLevelClass.addImportedType(ignorePrimaryKeyNotNullValidationGroupType);
			sb.append("groups = ").append(ignorePrimaryKeyNotNullValidationGroupType.getShortName());
			sb.append(".class, ");
		}
		
		return sb.toString();
	}
	
	/**
	 * When this is false, addGroupsProperty is skipped, so neither group type is ever
	 * dereferenced.
	 */
	private boolean isGroupsPropertyNeeded() {
		return (isNotNullIgnorable || isPrimaryKeyNotNullIgnorable);
	}

	/**
	 * The two leading spaces separate the description from the sentence that precedes it in the
	 * message.
	 */
	private String agregarDescripcionDelCampo(IntrospectedColumn introspectedColumn) {
		StringBuilder sb = new StringBuilder();
		// Backslashes, quotes and line breaks are escaped so the remarks fit inside the generated
		// Java string literal. "\r\n" is replaced first, whatever the platform's separator, so that
		// it becomes a single escaped break rather than leaving a stray carriage return.
		sb.append("  Descripcion del campo: ").append(introspectedColumn.getRemarks().trim().replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("\r\n", JAVA_LINE_SEPARATOR_IN_STRING)
				.replace("\n", JAVA_LINE_SEPARATOR_IN_STRING));
		return sb.toString();
	}

}
