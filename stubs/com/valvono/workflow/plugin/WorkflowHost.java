/*
 * Command-line runner that registers one target with its own management server, credentials,
 * region and resource group, then runs each named step on it in argument order, giving a fresh
 * executor per step the shared services. After each step it prints and clears the task results and
 * recorded errors, then lists the target's snapshots in the object model, its current snapshot if
 * set, and the EC2 and Azure snapshot records in StandInCloud.
 */
package com.valvono.workflow.plugin;

import cloud.StandInCloud;
import com.valvono.events.model.ManagedObjectReference;
import com.valvono.events.model.ManagedObjectType;
import com.valvono.events.model.ValvonoException;
import com.valvono.workflow.plugin.model.FilteringCriterion;
import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;
import com.valvono.workflow.plugin.model.WorkflowStepConfig;
import com.valvono.workflow.plugin.services.Credentials;
import com.valvono.workflow.plugin.services.Labels;
import com.valvono.workflow.plugin.services.ObjectModel;
import com.valvono.workflow.plugin.services.Tasks;
import com.valvono.workflow.plugin.services.Variables;
import com.valvono.workflow.plugin.services.Workflows;
import com.valvono.workflow.plugin.snapshot.CreateExecutor;
import com.valvono.workflow.plugin.snapshot.DeleteExecutor;
import com.valvono.workflow.plugin.snapshot.RevertExecutor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Stand-in for the host's part, no more: registers one target, runs a workflow of snapshot steps on
 * it in order, and prints what each step left.
 * Usage: SERVER_TYPE[:OBJECT_TYPE] STEP [key=value ...] [STEP [key=value ...] ...], where STEP is
 * create, delete or revert.
 */
public class WorkflowHost {

    private static final Map<String, Supplier<StepPluginExecutor>> EXECUTORS = Map.of(
            "create", CreateExecutor::new, "delete", DeleteExecutor::new, "revert", RevertExecutor::new);

    private static final String AZURE_COMPUTE = "/subscriptions/subscription-1/resourceGroups/group-1/providers/Microsoft.Compute/";

    public final ObjectModel objectModel = new ObjectModel();
    public final Credentials credentials = new Credentials();
    public final Tasks tasks = new Tasks(objectModel);
    public final Variables variables = new Variables();
    public final Workflows workflows = new Workflows();
    public final Labels labels = new Labels();
    private final ManagedObjectReferenceWithProperties workflow = objectModel.add(ManagedObjectType.WORKFLOW, "snapshot workflow", Map.of());

    /**
     * Registers a target of the type, managed by a server of the server type with its references and
     * credentials; an AWS or Azure target is also seeded in the stand-in cloud, which is started.
     */
    public ManagedObjectReferenceWithProperties addTarget(String serverType, ManagedObjectType type, String name) throws Exception {
        ManagedObjectReference server = objectModel.add(ManagedObjectType.MANAGEMENT_SERVER, serverType + " server", Map.of());
        credentials.put(server, Map.of("authInfo.username", "subscription-1", "authInfo.password", "secret",
                "authInfo.app_id", "app-1", "authInfo.tenant_id", "tenant-1"));
        boolean aws = serverType.equals("AMAZON_AWS");
        boolean azure = serverType.equals("MS_ARM");
        String remoteId = aws ? "i-" + name : azure ? AZURE_COMPUTE + "virtualMachines/" + name : "vm-" + name;
        Map<String, Object> properties = Map.of("managementServerType", serverType, "managementServer", server, "remoteId", remoteId,
                "region", objectModel.add(ManagedObjectType.REGION, aws ? "us-east-1" : "eastus", Map.of()),
                "parent", objectModel.add(ManagedObjectType.RESOURCE_GROUP, "group-1", Map.of()));
        if (aws) {
            StandInCloud.start();
            StandInCloud.volumes.put(remoteId, "vol-" + name);
        } else if (azure) {
            StandInCloud.start();
            StandInCloud.addAzureVm(remoteId, AZURE_COMPUTE + "disks/" + name + "-os");
        }
        variables.set("target.name", name);
        return objectModel.add(type, name, properties);
    }

    /**
     * Runs one step on the target as the host does; returns false when the step refuses the target.
     */
    public boolean runStep(String step, Map<String, String> data, ManagedObjectReference target) throws ValvonoException {
        Supplier<StepPluginExecutor> newExecutor = EXECUTORS.get(step);
        if (newExecutor == null) {
            throw new IllegalArgumentException("No step " + step + "; the steps are " + EXECUTORS.keySet());
        }
        StepPluginExecutor executor = newExecutor.get();
        executor.objectModel = objectModel;
        executor.credentials = credentials;
        executor.tasks = tasks;
        executor.variables = variables;
        executor.workflows = workflows;
        executor.labels = labels;
        WorkflowStepConfig config = new WorkflowStepConfig(data);
        if (!executor.isValidTarget(target, config)) {
            return false;
        }
        executor.executeStep(workflow.getId(), config, workflow, objectModel.get(target.getId()), null);
        return true;
    }

    /**
     * Returns the VMware snapshots of the VM as the object model holds them, oldest first.
     */
    public List<ManagedObjectReference> snapshotsOf(ManagedObjectReference vm) {
        return objectModel.getObjects(ManagedObjectType.VIRTUAL_MACHINE_SNAPSHOT, 1, -1, List.of(),
                List.of(new FilteringCriterion("vm.id", vm.getId(), "EQUALS")));
    }

    private void print(ManagedObjectReferenceWithProperties target) {
        tasks.results.forEach((task, result) -> System.out.println("task " + task.getTaskName() + ": " + result));
        workflows.errors.forEach(error -> System.out.println("recorded error: " + error));
        // Clearing here makes each step print only its own tasks and errors, while the snapshot
        // listings below stay cumulative.
        tasks.results.clear();
        workflows.errors.clear();
        snapshotsOf(target).forEach(s -> System.out.println("snapshot " + s + " " + ((ManagedObjectReferenceWithProperties) s).getProperties()));
        if (target.getProperty("currentSnapshot") != null) {
            System.out.println("current snapshot: " + target.getProperty("currentSnapshot"));
        }
        StandInCloud.ec2Snapshots.values().forEach(s -> System.out.println("EC2 snapshot " + s));
        StandInCloud.armResources.values().stream().filter(r -> r.path("id").asText().contains("/snapshots/"))
                .forEach(r -> System.out.println("Azure snapshot " + r));
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("Usage: SERVER_TYPE[:OBJECT_TYPE] STEP [key=value ...] [STEP [key=value ...] ...]"
                    + " with SERVER_TYPE e.g. VMWARE_VC, AMAZON_AWS or MS_ARM and STEP one of " + EXECUTORS.keySet());
            return;
        }
        String[] target = args[0].split(":");
        WorkflowHost host = new WorkflowHost();
        ManagedObjectReferenceWithProperties vm = host.addTarget(target[0],
                target.length > 1 ? ManagedObjectType.valueOf(target[1]) : ManagedObjectType.VIRTUALMACHINE, "vm1");
        System.out.println("target: " + vm + " " + vm.getProperties());
        for (int i = 1; i < args.length; ) {
            String step = args[i++];
            Map<String, String> data = new HashMap<>();
            // Every following argument containing '=' belongs to this step and is split at its
            // first '=' only, so a value may itself hold '='; the first argument without '=' names
            // the next step.
            for (; i < args.length && args[i].contains("="); i++) {
                String[] pair = args[i].split("=", 2);
                data.put(pair[0], pair[1]);
            }
            System.out.println("== step " + step + " " + data);
            if (!host.runStep(step, data, vm)) {
                System.out.println("skipped: " + step + " does not accept " + vm);
            }
            host.print(vm);
        }
        StandInCloud.stop();
    }
}
