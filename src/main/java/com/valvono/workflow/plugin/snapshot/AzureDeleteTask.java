/*
 * Deletes an Azure managed snapshot by resource group and name, using the same space-to-underscore
 * naming as AzureCreateTask so that both tasks address the same snapshot. execute authenticates
 * with the service-principal credentials, deletes, and reports success as soon as the call
 * returns. SDK errors propagate as exceptions.
 */
package com.valvono.workflow.plugin.snapshot;

import com.valvono.events.model.ValvonoException;
import com.valvono.events.model.ManagedObjectReference;
import com.valvono.workflow.plugin.StepPluginTask;
import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;
import com.valvono.workflow.plugin.services.Labels;
import com.microsoft.azure.AzureEnvironment;
import com.microsoft.azure.credentials.ApplicationTokenCredentials;
import com.microsoft.azure.management.Azure;
import com.microsoft.rest.LogLevel;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class AzureDeleteTask implements StepPluginTask {

    private final ManagedObjectReferenceWithProperties target;
    private final String name;
    private final Map<String, Object> credMap;
    private final Labels labels;

    public AzureDeleteTask(Labels labels, ManagedObjectReferenceWithProperties target, String name,
                           Map<String, Object> credentials) {
        this.target = target;
        this.name = name;
        this.credMap = credentials;
        this.labels = labels;
    }

    @Override
    public String getTaskName() {
        return labels.getLabel("DELETE_SNAPSHOT");
    }

    @Override
    public WorkflowTaskResult execute() throws ValvonoException {

        // This must match the conversion in AzureCreateTask. For example "nightly backup" is
        // deleted as "nightly_backup".
        String noSpacesName = name.replace(' ', '_');

        Constants.log.info("{} named: [{}]", getTaskName(), name);

        Azure.Configurable configurable = Azure.configure();
        ApplicationTokenCredentials credentials = new ApplicationTokenCredentials(
                (String) credMap.get("authInfo.app_id"),
                (String) credMap.get("authInfo.tenant_id"),
                (String) credMap.get("authInfo.password"),
                AzureEnvironment.AZURE);
        // As in AzureCreateTask, authInfo.username is the subscription id.
        Azure azure = configurable
                .withLogLevel(LogLevel.NONE)
                .authenticate(credentials).withSubscription((String) credMap.get("authInfo.username"));
        // Only the parent property is read. The region and remote id of the target play no part in
        // the delete.
        String resourceGroup = ((ManagedObjectReference) target.getProperty(Constants.PROPERTY_PARENT)).getDisplayName();
        Constants.log.debug("Resource Group: {} Snapshot: {}", resourceGroup, noSpacesName);
        azure.snapshots().deleteByResourceGroup(resourceGroup, noSpacesName);
        // There is no existence check or wait. The result is success whenever
        // deleteByResourceGroup returns without throwing.
        return new WorkflowTaskResult("", Constants.SUCCESS, true, labels.getLabel("DELETE_SUCCESS", noSpacesName),"");
    }

    @Override
    public Map<ManagedObjectReference, Boolean> getLockableResources() {
        // Nothing is declared for locking, the same as AzureCreateTask.
        return Collections.emptyMap();
    }

    @Override
    public Collection<? extends ManagedObjectReference> getRelatedObjects() {
        return Collections.emptySet();
    }
}
