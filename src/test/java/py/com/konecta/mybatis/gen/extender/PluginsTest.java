/*
 * Runs MyBatis Generator with both plug-ins on the example configuration and checks what comes
 * out, either as annotation text or as compiled classes that are then run. Each test calls
 * generate, which can blank one or both validation-group settings through text replacement. It
 * then reads generated sources with read and annotations, or compiles them with compile and drives
 * them by reflection through call. All output goes to fresh temporary folders, so the tests share
 * no generated files.
 */
package py.com.konecta.mybatis.gen.extender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.apache.ibatis.datasource.unpooled.UnpooledDataSource;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mybatis.generator.api.MyBatisGenerator;
import org.mybatis.generator.config.Configuration;
import org.mybatis.generator.config.xml.ConfigurationParser;
import org.mybatis.generator.internal.DefaultShellCallback;

/**
 * Runs MyBatis Generator on example/generatorConfig.xml with both plug-ins, writing to a temporary
 * folder.
 */
public class PluginsTest {

	/**
	 * These are the exact attribute texts in the configuration that name each group; replacing one
	 * with value="" leaves the generated annotations without that group, as
	 * constraintsPerColumnTypeWithoutGroups expects.
	 */
	private static final String NOT_NULL_GROUP = "value=\"py.com.konecta.ejemplo.validation.IgnoreNotNull\"";
	private static final String PRIMARY_KEY_GROUP = "value=\"py.com.konecta.ejemplo.validation.IgnorePrimaryKeyNotNull\"";

	/**
	 * JUnit deletes this folder after each test, and every generate call takes a new sub-folder,
	 * so several generations in one test never overwrite each other.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Generates the example, with each pair of strings replaced in its configuration first. */
	private Path generate(String... replacements) throws Exception {
		// The output path replaces "target/generated" in the XML, so every target the
		// configuration points there lands in this folder.
		Path out = tmp.newFolder().toPath();
		String xml = new String(Files.readAllBytes(Paths.get("example/generatorConfig.xml")), StandardCharsets.UTF_8)
				.replace("target/generated", out.toString());
		// Arguments come in pairs of search text and replacement, applied in order, so a later
		// pair sees the text left by earlier ones. A trailing unpaired string would index past the
		// end.
		for (int i = 0; i < replacements.length; i += 2) {
			xml = xml.replace(replacements[i], replacements[i + 1]);
		}
		List<String> warnings = new ArrayList<>();
		Configuration config = new ConfigurationParser(warnings)
				.parseConfiguration(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		// The true flag lets the shell callback overwrite existing files, and the null progress
		// callback means no progress is reported.
		new MyBatisGenerator(config, new DefaultShellCallback(true), warnings).generate(null);
		return out;
	}

	/**
	 * Paths are relative to the example's base package, for example "model/Cliente.java" or
	 * "dao/DetalleDAO.java".
	 */
	private static String read(Path out, String file) throws Exception {
		return new String(Files.readAllBytes(out.resolve("py/com/konecta/ejemplo/" + file)), StandardCharsets.UTF_8);
	}

	/** The annotation lines just above the declaration of the given field. */
	private static List<String> annotations(String source, String field) {
		// Annotation lines collect until the field line is reached. Any other non-empty line, such
		// as a Javadoc line or an earlier field, clears them, while blank lines do not. A field
		// with no annotations, like alta, yields an empty list.
		List<String> lines = new ArrayList<>();
		for (String line : source.split("\n")) {
			line = line.trim();
			if (line.startsWith("@")) {
				lines.add(line);
			} else if (line.endsWith(" " + field + ";")) {
				return lines;
			} else if (!line.isEmpty()) {
				lines.clear();
			}
		}
		// This is reached only when no trimmed line ends with " field;".
		throw new AssertionError("no field " + field);
	}

	@Test
	public void constraintsPerColumnTypeWithoutGroups() throws Exception {
		// Both group values are blanked, so the expected annotations carry no groups attribute and
		// no group imports.
		String cliente = read(generate(NOT_NULL_GROUP, "value=\"\"", PRIMARY_KEY_GROUP, "value=\"\""), "model/Cliente.java");

		assertEquals(list("@NotNull(message = \"El campo ID no puede ser nulo.\")",
				"@Digits(integer = 32, fraction = 0, message = \"La cantidad de digitos del campo ID no debe ser mayor a 32.\")"),
				annotations(cliente, "id"));
		assertEquals(list("@NotNull(message = \"El campo NOMBRE no puede ser nulo.  Descripcion del campo: Nombre y \\\"apellido\\\" del cliente\")",
				"@Size(max = 50, message = \"La cantidad de caracteres del campo NOMBRE no debe ser mayor a 50.  Descripcion del campo: Nombre y \\\"apellido\\\" del cliente\")"),
				annotations(cliente, "nombre"));
		assertEquals(list("@Size(max = 3, message = \"La cantidad de caracteres del campo CODIGO no debe ser mayor a 3.\")"),
				annotations(cliente, "codigo"));
		assertEquals(list("@Digits(integer = 8, fraction = 2, message = \"La cantidad de digitos del campo SALDO no debe ser mayor a 8 enteros y 2 decimales.\")"),
				annotations(cliente, "saldo"));
		// The remarks hold "\r\n": one escaped break, no carriage return.
		assertEquals(list("@Digits(integer = 32, fraction = 0, message = \"La cantidad de digitos del campo EDAD no debe ser mayor a 32.  Descripcion del campo: Edad en\\nanios\")"),
				annotations(cliente, "edad"));
		// The EDAD remark holds a CRLF pair, which must appear only as the escaped \n and never as
		// a raw carriage return.
		assertFalse(cliente.contains("\r"));
		assertEquals(list(), annotations(cliente, "alta"));
		assertFalse(cliente.contains("groups") || cliente.contains("validation.Ignore"));
	}

	@Test
	public void validationGroups() throws Exception {
		// With both groups configured, the NotNull of the key column ID has no group, while its
		// other constraints take IgnoreNotNull. The non-key NOT NULL column NOMBRE gets
		// IgnorePrimaryKeyNotNull on its NotNull, and the nullable CODIGO lists both groups in an
		// array.
		String both = read(generate(), "model/Cliente.java");
		assertEquals(list("@NotNull(message = \"El campo ID no puede ser nulo.\")",
				"@Digits(groups = IgnoreNotNull.class, integer = 32, fraction = 0, message = \"La cantidad de digitos del campo ID no debe ser mayor a 32.\")"),
				annotations(both, "id"));
		assertEquals(list("@Size(groups = {IgnoreNotNull.class, IgnorePrimaryKeyNotNull.class}, max = 3, message = \"La cantidad de caracteres del campo CODIGO no debe ser mayor a 3.\")"),
				annotations(both, "codigo"));
		assertTrue(both.contains("@NotNull(groups = IgnorePrimaryKeyNotNull.class, message = \"El campo NOMBRE no puede ser nulo."));
		assertTrue(both.contains("import py.com.konecta.ejemplo.validation.IgnoreNotNull;\nimport py.com.konecta.ejemplo.validation.IgnorePrimaryKeyNotNull;"));

		// Only IgnoreNotNull remains, so it appears alone as a single class rather than an array.
		String notNullOnly = read(generate(PRIMARY_KEY_GROUP, "value=\"\""), "model/Cliente.java");
		assertEquals(list("@NotNull(message = \"El campo NOMBRE no puede ser nulo.  Descripcion del campo: Nombre y \\\"apellido\\\" del cliente\")",
				"@Size(groups = IgnoreNotNull.class, max = 50, message = \"La cantidad de caracteres del campo NOMBRE no debe ser mayor a 50.  Descripcion del campo: Nombre y \\\"apellido\\\" del cliente\")"),
				annotations(notNullOnly, "nombre"));
		assertFalse(notNullOnly.contains("IgnorePrimaryKeyNotNull"));

		Path primaryKeyOnlyOut = generate(NOT_NULL_GROUP, "value=\"\"");
		String primaryKeyOnly = read(primaryKeyOnlyOut, "model/Cliente.java");
		assertEquals(list("@NotNull(message = \"El campo ID no puede ser nulo.\")",
				"@Digits(integer = 32, fraction = 0, message = \"La cantidad de digitos del campo ID no debe ser mayor a 32.\")"),
				annotations(primaryKeyOnly, "id"));
		assertEquals(list("@Size(groups = IgnorePrimaryKeyNotNull.class, max = 3, message = \"La cantidad de caracteres del campo CODIGO no debe ser mayor a 3.\")"),
				annotations(primaryKeyOnly, "codigo"));
		// The trailing semicolon limits the match to an import line, since IgnoreNotNull.class is
		// never followed by one.
		assertFalse(primaryKeyOnly.contains("IgnoreNotNull;"));
		// Compiling proves the imports kept for the single remaining group still resolve against
		// the test classes.
		compile(primaryKeyOnlyOut);
	}

	/**
	 * GenericDAO and the DAOs of a single-column key (CLIENTE), a key class (DETALLE) and a model in a
	 * sub-package (VENTAS.PRODUCTO) compile, and ClienteDAO works against a real mapper on H2.
	 */
	@Test
	public void daosCompileAndWorkThroughMapper() throws Exception {
		Path out = generate();
		assertTrue(read(out, "dao/DetalleDAO.java").contains("extends GenericDAO<Detalle, DetalleKey, DetalleExample, DetalleMapper>"));
		// With no -d option, javac writes class files beside their sources, so the URLClassLoader
		// over out finds them.
		compile(out);

		try (URLClassLoader loader = new URLClassLoader(new URL[] { out.toUri().toURL() }, getClass().getClassLoader())) {
			// MyBatis resource lookups then go through a loader that also sees the output folder
			// while the mapper is added.
			Resources.setDefaultClassLoader(loader);
			// The in-memory H2 database named dao runs example/schema.sql when a connection opens.
			Environment environment = new Environment("test", new JdbcTransactionFactory(), new UnpooledDataSource(
					"org.h2.Driver", "jdbc:h2:mem:dao;INIT=RUNSCRIPT FROM 'example/schema.sql'", "sa", ""));
			org.apache.ibatis.session.Configuration mybatis = new org.apache.ibatis.session.Configuration(environment);
			Class<?> mapperClass = loader.loadClass("py.com.konecta.ejemplo.mapper.ClienteMapper");
			mybatis.addMapper(mapperClass);
			// openSession(true) turns on auto-commit, so each DAO call is committed without an
			// explicit commit.
			try (SqlSession session = new SqlSessionFactoryBuilder().build(mybatis).openSession(true)) {
				Object dao = loader.loadClass("py.com.konecta.ejemplo.dao.ClienteDAO").newInstance();
				// The DAO is created directly, not by a container, so its private mapper field is
				// filled by reflection with the session's mapper proxy.
				Field mapper = dao.getClass().getDeclaredField("mapper");
				mapper.setAccessible(true);
				mapper.set(dao, session.getMapper(mapperClass));
				Class<?> clienteClass = loader.loadClass("py.com.konecta.ejemplo.model.Cliente");
				Class<?> exampleClass = loader.loadClass("py.com.konecta.ejemplo.model.ClienteExample");

				for (int id = 1; id <= 2; id++) {
					Object cliente = clienteClass.newInstance();
					call(cliente, "setId", id);
					call(cliente, "setNombre", "Cliente " + id);
					assertEquals(1, call(dao, "insert", cliente));
				}
				assertEquals("Cliente 2", call(call(dao, "selectByPrimaryKey", 2), "getNombre"));
				assertEquals(2, call(dao, "countByExample", exampleClass.newInstance()));

				Object byId = exampleClass.newInstance();
				call(call(byId, "createCriteria"), "andIdEqualTo", 1);
				assertEquals("Cliente 1", call(call(dao, "selectOneByExample", byId), "getNombre"));
				// An empty example matches both inserted rows, so selectOneByExample must throw
				// with this message rather than return one of them.
				try {
					call(dao, "selectOneByExample", exampleClass.newInstance());
					fail();
				} catch (Exception e) {
					assertEquals("La consulta retorno mas de un resultado", e.getMessage());
				}

				// Only id and edad are set. The selective update skips the null nombre, and the
				// following check shows "Cliente 1" survived next to edad 40.
				Object change = clienteClass.newInstance();
				call(change, "setId", 1);
				call(change, "setEdad", 40);
				assertEquals(1, call(dao, "updateByPrimaryKeySelective", change));
				Object updated = call(dao, "selectByPrimaryKey", 1);
				assertEquals(list("Cliente 1", 40), list(call(updated, "getNombre"), call(updated, "getEdad")));

				// An empty example matches every row, so both inserted rows are deleted, and the
				// count afterwards is 0.
				assertEquals(2, call(dao, "deleteByExample", exampleClass.newInstance()));
				assertEquals(0, call(dao, "countByExample", exampleClass.newInstance()));
			}
		}
	}

	private static void compile(Path out) throws Exception {
		List<String> args = new ArrayList<>();
		args.add("-nowarn");
		args.add("-cp");
		// Surefire's test class path is preferred, falling back to java.class.path, so the
		// generated code compiles against MyBatis and the example's validation groups.
		args.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
		try (Stream<Path> files = Files.walk(out)) {
			args.addAll(files.map(Path::toString).filter(f -> f.endsWith(".java")).collect(Collectors.toList()));
		}
		// A zero return from javac means every generated source compiled; javac prints its
		// diagnostics to the standard streams.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
	}

	/** Calls the public method of that name and argument count, unwrapping what it throws. */
	private static Object call(Object target, String name, Object... args) throws Exception {
		// The first public method with a matching name and parameter count is used, and argument
		// types are not compared. Boxed arguments such as Integer ids are unboxed by invoke when
		// the parameter is primitive.
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				try {
					return m.invoke(target, args);
				} catch (InvocationTargetException e) {
					// The cause is rethrown so that tests see the DAO's own exception and message,
					// not the reflective wrapper.
					throw (Exception) e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/**
	 * The fixed-size list compares equal to the ArrayList from annotations because List.equals
	 * checks only the elements in order.
	 */
	private static List<Object> list(Object... items) {
		return java.util.Arrays.asList(items);
	}
}
