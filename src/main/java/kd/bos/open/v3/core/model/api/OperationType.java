/*
 * What a V3 REST API does with its entity's data.
 */
package kd.bos.open.v3.core.model.api;

public enum OperationType {
	QUERY, SAVE, DELETE
}
