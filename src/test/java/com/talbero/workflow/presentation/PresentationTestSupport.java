/*
 * Gives screen tests a logged-in client session and the rows they need. login binds a new request
 * context for a user to the current thread, and logout, run after each test, clears it, so no
 * session carries over from one test to the next. user and path build a UserContext from scope
 * node gkeys. scopeNode, resource and group each save one entity in its own unit of work and
 * return the node or the key, which the tests pass on, for example a node or a resource key into
 * group. exists, classpathBytes and keys check that a row is there, read class path files and
 * build key lists.
 */
package com.talbero.workflow.presentation;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.scope.ScopeNode;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.presentation.context.PresentationContextUtils;
import com.talbero.framework.presentation.standin.StandInRequestContext;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.workflow.WorkflowTestSupport;
import com.talbero.workflow.business.model.Resource;
import com.talbero.workflow.business.model.ResourceGroup;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;

/**
 * Base of the screen tests: the stand-in client session of a user, and rows to show.
 */
public abstract class PresentationTestSupport extends WorkflowTestSupport {

    /**
     * Resource type names stored as plain strings on each Resource by resource().
     */
    protected static final String BPMN2 = "org.drools.builder.ResourceType.BPMN2";
    protected static final String DRL = "org.drools.builder.ResourceType.DRL";

    /**
     * Logs the user in: a new client session bound to this thread.
     */
    protected static StandInRequestContext login(UserContext inUser) {
        // The new context is bound to this thread, so later screen calls on the thread see this
        // user's session.
        return new StandInRequestContext(inUser).bind();
    }

    @After
    public void logout() {
        // Clearing the context after each test keeps one test's user out of the next test on the
        // same thread.
        PresentationContextUtils.setRequestContext(null);
    }

    /**
     * @param inLogin    the user's login scope nodes, broadest first
     * @param inBroadest the user's broadest allowed scope nodes, broadest first
     */
    protected static UserContext user(String inId, List<? extends Serializable> inLogin, List<? extends Serializable> inBroadest) {
        return new UserContext(inId, new ScopeCoordinates(inLogin), new ScopeCoordinates(inBroadest));
    }

    /**
     * Turns the nodes into their scope gkeys in the given order; with no nodes it gives an empty
     * path.
     */
    protected static List<Serializable> path(ScopeNode... inNodes) {
        List<Serializable> path = new ArrayList<>();
        for (ScopeNode node : inNodes) {
            path.add(node.getScopeGkey());
        }
        return path;
    }

    protected static ScopeNode scopeNode(String inName, ScopeNode inParent) {
        return inTransaction(() -> {
            ScopeNode node = new ScopeNode();
            node.setScopeName(inName);
            node.setScopeParent(inParent);
            // A node without a parent goes on level 2, and each child goes one level below its
            // parent: OPR1 at 2 gives CPX1 at 3.
            node.setScopeLevel(inParent == null ? 2L : inParent.getScopeLevel() + 1);
            HibernateApi.getInstance().save(node);
            return node;
        });
    }

    protected static Long resource(String inName, String inType, boolean inSystemProvided, byte[] inContent) {
        return inTransaction(() -> {
            // The name is passed as both name arguments, and the creator is always "tester".
            Resource resource = new Resource(inName, inName, inType, inSystemProvided, "tester");
            resource.setResContent(inContent);
            HibernateApi.getInstance().save(resource);
            return resource.getResGkey();
        });
    }

    protected static Long group(String inName, boolean inSystemProvided, ScopeNode inScope, Long... inResources) {
        return inTransaction(() -> {
            // A group without a scope node sits at the global level with no scope gkey; with a
            // node it takes the node's level and the node's gkey as a string.
            ResourceGroup group = new ResourceGroup(inName, inName, inSystemProvided, "tester",
                    inScope == null ? ScopeCoordinates.GLOBAL_LEVEL : inScope.getScopeLevel());
            group.setResgrpScopeGkey(inScope == null ? null : String.valueOf(inScope.getScopeGkey()));
            for (Long key : inResources) {
                // Each resource is loaded by key inside this unit of work before it is added. An
                // empty resource list leaves the group with no resources.
                group.getResgrpResourcesToGroups().add(HibernateApi.getInstance().load(Resource.class, key));
            }
            HibernateApi.getInstance().save(group);
            return group.getResgrpGkey();
        });
    }

    protected static boolean exists(Class inClass, Serializable inKey) {
        // Looks the row up with the class's simple name as the entity name, and is false when no
        // row is found.
        return inTransaction(() -> HibernateApi.getInstance().get(inClass.getSimpleName(), inKey) != null);
    }

    protected static byte[] classpathBytes(String inPath) {
        try (InputStream in = PresentationTestSupport.class.getClassLoader().getResourceAsStream(inPath)) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static List<Serializable> keys(Serializable... inKeys) {
        // Copied into an ArrayList, so the list can grow, unlike the fixed-size Arrays.asList
        // view.
        return new ArrayList<>(Arrays.asList(inKeys));
    }
}
