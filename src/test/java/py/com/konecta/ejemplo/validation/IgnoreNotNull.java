package py.com.konecta.ejemplo.validation;

/** A validation group of the application that uses the generated example code. */
public interface IgnoreNotNull {
}
