/*
 * Empty abstract supertype that the JSON-parsed model classes here extend.
 */
package app.model;

public abstract class BaseModel {

}
