/*
 * Tests the VMware snapshot steps and the target check using only WorkflowHost's object model. A
 * VMWARE_VC target gets the remote id vm- plus its name, and nothing is seeded in StandInCloud.
 * Snapshots are read back through snapshotsOf, oldest first. Failures are read from the errors the
 * steps recorded with the workflow service, because a failed step does not throw.
 */
package com.valvono.workflow.plugin.snapshot;

import com.valvono.events.model.ManagedObjectReference;
import com.valvono.events.model.ManagedObjectType;
import com.valvono.workflow.plugin.WorkflowHost;
import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The snapshot steps on VMware targets and the target check, run through the stand-in host.
 */
class VmwareStepsTest {

    /**
     * These are the three keys of WorkflowHost's executor map; any other name makes runStep throw.
     */
    private static final List<String> STEPS = List.of("create", "delete", "revert");

    private final WorkflowHost host = new WorkflowHost();

    private List<String> snapshotNames(ManagedObjectReference vm) {
        return host.snapshotsOf(vm).stream().map(ManagedObjectReference::getDisplayName).collect(Collectors.toList());
    }

    private List<Object> snapshotInfo(ManagedObjectReference snapshot) {
        // The properties are read in the same order as the lists expected below. The cast relies
        // on the object model returning references that carry properties.
        return Stream.of("name", "description", "memory", "quiesced")
                .map(p -> ((ManagedObjectReferenceWithProperties) snapshot).getProperty("snapshotInfo:" + p)).collect(Collectors.toList());
    }

    private ManagedObjectReferenceWithProperties vmWithSnapshots(String... names) throws Exception {
        // The target is always named web, and addTarget sets the variable target.name to that
        // name, which the name template below reads.
        ManagedObjectReferenceWithProperties vm = host.addTarget("VMWARE_VC", ManagedObjectType.VIRTUALMACHINE, "web");
        for (String name : names) {
            // The result of runStep is ignored here because these calls only set the test up.
            host.runStep("create", Map.of("snapshot_name", name), vm);
        }
        return vm;
    }

    @Test
    void createPassesNameDescriptionMemoryAndQuiesceAndDefaultsTheName() throws Exception {
        ManagedObjectReferenceWithProperties vm = vmWithSnapshots();
        // The expected name web nightly shows that #{target.name} is filled in from the variables.
        // Memory is asked for and quiesce is left to its default of false.
        host.runStep("create", Map.of("snapshot_name", "#{target.name} nightly", "snapshot_description", "before upgrade",
                "with_memory", "true"), vm);
        // With no name or description given, the test expects the name "Snapshot of web", an empty
        // description and memory off.
        host.runStep("create", Map.of("quiesce", "true"), vm);

        List<ManagedObjectReference> snapshots = host.snapshotsOf(vm);
        assertEquals(List.of("web nightly", "before upgrade", true, false), snapshotInfo(snapshots.get(0)));
        assertEquals(List.of("Snapshot of web", "", false, true), snapshotInfo(snapshots.get(1)));
    }

    @Test
    void deleteRemovesOnlyTheNamedSnapshotAndRecordsAnErrorWhenNoneMatches() throws Exception {
        ManagedObjectReferenceWithProperties vm = vmWithSnapshots("a", "b");

        host.runStep("delete", Map.of("snapshot_name", "a"), vm);
        // No snapshot matches c. runStep still returns normally, and the step records "No snapshot
        // named c" as an error.
        host.runStep("delete", Map.of("snapshot_name", "c"), vm);

        assertEquals(List.of("b"), snapshotNames(vm));
        assertEquals(List.of("No snapshot named c"), host.workflows.errors);
    }

    @Test
    void revertSetsTheCurrentSnapshotAndRecordsAnErrorWhenNoneMatches() throws Exception {
        ManagedObjectReferenceWithProperties vm = vmWithSnapshots("a", "b");

        host.runStep("revert", Map.of("snapshot_name", "a"), vm);
        host.runStep("revert", Map.of("snapshot_name", "c"), vm);

        // currentSnapshot is read from the reference that addTarget returned, while runStep hands
        // the step the object model's copy. The check therefore relies on the revert's change
        // showing up on this reference.
        assertEquals("a", ((ManagedObjectReference) vm.getProperty("currentSnapshot")).getDisplayName());
        assertEquals(List.of("No snapshot named c"), host.workflows.errors);
    }

    @Test
    void stepsOnAnotherServerTypeOnlyWarn() throws Exception {
        // HYPER_V is neither AWS nor Azure, so nothing is seeded in the cloud.
        ManagedObjectReferenceWithProperties vm = host.addTarget("HYPER_V", ManagedObjectType.VIRTUALMACHINE, "web");
        for (String step : STEPS) {
            // The steps accept this target, so runStep returns true, yet the checks below show
            // they leave no snapshot, task result or error.
            assertTrue(host.runStep(step, Map.of("snapshot_name", "a"), vm));
        }
        assertTrue(host.snapshotsOf(vm).isEmpty());
        assertTrue(host.tasks.results.isEmpty());
        assertTrue(host.workflows.errors.isEmpty());
    }

    @Test
    void stepsAcceptOnlyVirtualMachines() throws Exception {
        ManagedObjectReference group = host.addTarget("VMWARE_VC", ManagedObjectType.RESOURCE_GROUP, "group");
        for (String step : STEPS) {
            // A resource group is refused by isValidTarget, so runStep returns false before
            // executeStep runs.
            assertFalse(host.runStep(step, Map.of("snapshot_name", "a"), group));
        }
        assertTrue(host.snapshotsOf(group).isEmpty());
        // A null target and null config give false rather than an exception.
        assertFalse(new CreateExecutor().isValidTarget(null, null));
    }
}
