/*
 * Holds the shared keys, result codes, label keys and logger used by the snapshot tasks and
 * executors.
 */
package com.valvono.workflow.plugin.snapshot;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface Constants {

    String KEY_SNAPSHOT_DESCRIPTION = "snapshot_description";
    String KEY_SNAPSHOT_NAME = "snapshot_name";
    String AWS_NAME_TAG = "Name";
    String ERROR_NO_SNAPSHOT_WITH_NAME = "ERROR_NO_SNAPSHOT_WITH_NAME";

    /**
     * These codes are the second argument of WorkflowTaskResult. 0 is paired with success, and
     * every other value is paired with a false success flag.
     */
    int SUCCESS = 0;
    int ERROR_NO_SNAPSHOT = 1;
    int ERROR_SNAPSHOT_NOT_FOUND = 2;
    int ERROR_SNAPSHOT_DELETE_TIMEOUT = 3;
    int ERROR_GENERIC = 4;

    /**
     * A single logger named plugin.snapshot is shared by every class in this package.
     */
    Logger log = LoggerFactory.getLogger("plugin.snapshot");

    String CREATE_SUCCESS = "CREATE_SUCCESS";
    String DELETE_SUCCESS = "DELETE_SUCCESS";
    String DELETE_SNAPSHOT = "DELETE_SNAPSHOT";
    String CREATE_SNAPSHOT = "CREATE_SNAPSHOT";


    /**
     * These names are passed to objectModel.getObject and getProperty to read target properties.
     */
    String PROPERTY_MANAGEMENT_SERVER = "managementServer";
    String PROPERTY_REMOTE_ID = "remoteId";
    String PROPERTY_PARENT = "parent";
    String PROPERTY_REGION = "region";
    String PROPERTY_MANAGEMENT_SERVER_TYPE = "managementServerType";
}
