/*
 * Creates an Azure managed snapshot of the target VM's OS disk. The snapshot is placed in the
 * region and resource group read from the target's properties and named after the step name with
 * spaces turned into underscores. execute authenticates with a service principal, resolves the VM
 * by its remote id, defines and creates the snapshot, and reports success once creation returns.
 * SDK exceptions propagate out of execute. The task declares no lockable resources or related
 * objects.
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
import com.microsoft.azure.management.compute.Snapshot;
import com.microsoft.azure.management.compute.VirtualMachine;
import com.microsoft.rest.LogLevel;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class AzureCreateTask implements StepPluginTask {

    private final ManagedObjectReferenceWithProperties target;
    private final String name;
    private final Map<String, Object> credMap;
    private final Labels labels;

    /**
     * The labels argument comes first here, unlike AwsCreateTask. target must carry remoteId,
     * region and parent properties.
     */
    public AzureCreateTask(Labels labels, ManagedObjectReferenceWithProperties target, String name,
                           Map<String, Object> credentials) {
        this.target = target;
        this.name = name;
        this.credMap = credentials;
        this.labels = labels;
    }

    @Override
    public String getTaskName() {
        return labels.getLabel("CREATE_SNAPSHOT");
    }

    @Override
    public WorkflowTaskResult execute() throws ValvonoException {

        // For example "nightly backup" becomes "nightly_backup". AzureDeleteTask applies the same
        // replacement, so a delete with the same step name finds this snapshot. A null name throws
        // NullPointerException here.
        String noSpacesName = name.replace(' ', '_');

        Constants.log.info("{} named: {}", getTaskName(), name);

        Azure.Configurable configurable = Azure.configure();
        // The app id, tenant id and password form the service-principal login. The credential
        // stored as authInfo.username is used as the subscription id.
        ApplicationTokenCredentials credentials = new ApplicationTokenCredentials(
                (String) credMap.get("authInfo.app_id"),
                (String) credMap.get("authInfo.tenant_id"),
                (String) credMap.get("authInfo.password"),
                AzureEnvironment.AZURE);
        Azure azure = configurable
                .withLogLevel(LogLevel.NONE)
                .authenticate(credentials).withSubscription((String) credMap.get("authInfo.username"));
        String remoteId = (String) target.getProperty(Constants.PROPERTY_REMOTE_ID);
        String region = ((ManagedObjectReference) target.getProperty(Constants.PROPERTY_REGION)).getDisplayName();
        // The resource group is taken from the display name of the target's parent reference.
        String resourceGroup = ((ManagedObjectReference) target.getProperty(Constants.PROPERTY_PARENT)).getDisplayName();
        VirtualMachine vm = azure.virtualMachines().getById(remoteId);
        // Only the OS disk's managed disk id is used, so data disks are not included in the
        // snapshot.
        String diskId = vm.storageProfile().osDisk().managedDisk().id();
        Constants.log.debug("Creating snapshot for {} of OS disk: {} named: {} RG: {} Region: {}", vm.name(), diskId,
                noSpacesName, resourceGroup, region);
        Snapshot snap = azure.snapshots().define(noSpacesName).withRegion(region).withExistingResourceGroup(resourceGroup)
                .withDataFromDisk(diskId).create();
        // The success label receives the snapshot name as Azure reports it after creation.
        return new WorkflowTaskResult("", Constants.SUCCESS,true, labels.getLabel("CREATE_SUCCESS", snap.name()),"");
    }

    @Override
    public Map<ManagedObjectReference, Boolean> getLockableResources() {
        // An empty map means no resource is declared for locking while this task runs.
        return Collections.emptyMap();
    }

    @Override
    public Collection<? extends ManagedObjectReference> getRelatedObjects() {
        return Collections.emptySet();
    }
}
