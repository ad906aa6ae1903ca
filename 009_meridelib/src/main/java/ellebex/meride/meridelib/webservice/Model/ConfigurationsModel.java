package ellebex.meride.meridelib.webservice.Model;

/**
 * Placeholder the parser never fills; it carries no fields yet.
 */
public class ConfigurationsModel {
}
