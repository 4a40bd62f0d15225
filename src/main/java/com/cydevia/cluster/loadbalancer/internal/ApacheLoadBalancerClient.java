/*
 * Drives an Apache httpd balancer-manager page over HTTP, using basic authentication when a user
 * is given. getWorkers fetches the page and scans every table row. Rows whose first-cell link
 * carries balancer name, worker and nonce parameters become BalancerMember values, with the
 * disabled flag read from the sixth cell. disableWorker and enableWorker look the worker up
 * through a fresh getWorkers call. setStatus then fetches the page again to detect version 2.4 and
 * sends the member's parameters with a status flag, as a form POST on 2.4 and as a GET query
 * otherwise.
 */
package com.cydevia.cluster.loadbalancer.internal;

import com.cydevia.cluster.loadbalancer.LoadBalancerClient;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.core.util.net.HttpClient;
import com.cydevia.core.util.net.IHttpClient;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.core.util.xml.HTMLHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ApacheLoadBalancerClient implements LoadBalancerClient
{
    private static final Logger log = Logger.getLogger(ApacheLoadBalancerClient.class);

    /**
     * Query parameter names used both in the page's worker links and in the update request.
     */
    @NotNull
    private final static String Q_BALANCER_NAME = "b";
    @NotNull
    private final static String Q_WORKER = "w";

    @NotNull
    private final static String Q_NONCE = "nonce";
    /**
     * status_D is the status flag name for pages not identified as 2.4, and w_status_D is the name
     * for 2.4. A value of 1 disables the worker and 0 enables it.
     */
    @NotNull
    private final static String Q_STATUS_D = "status_D";
    @NotNull
    private final static String Q_W_STATUS_D = "w_status_D";

    @NotNull
    // Text in the status cell of a disabled worker
    private final static String DISABLED_MARK = "Dis";

    @NotNull
    private final String balancerManagerUrl;
    @NotNull
    private final IHttpClient client;
    /**
     * Credentials are applied only when user is non-null; password is passed on as given, even if
     * it is null.
     */
    private final String user;
    private final String password;

    public ApacheLoadBalancerClient(@NotNull String balancerManagerUrl, @Nullable String user, @Nullable String password)
    {
        this(balancerManagerUrl, user, password, new HttpClient());
    }

    public ApacheLoadBalancerClient(@NotNull String balancerManagerUrl, @Nullable String user, @Nullable String password,
            IHttpClient client)
    {
        this.balancerManagerUrl = balancerManagerUrl;
        this.user = user;
        this.password = password;
        this.client = client;
    }

    @Override
    public @NotNull Map<String, Worker> getWorkers() throws Exception
    {
        String data = httpGet(balancerManagerUrl);
        Document htmlDocument = HTMLHelper.parseHTMLAsDOM(data);
        // A page that fails this check is only logged; parsing continues, and rows that do not
        // match yield no workers.
        checkIsBalancerManager(htmlDocument);
        Map<String, Worker> result = new HashMap<String, Worker>();

        List<Element> rows = readTableRows(htmlDocument);
        for (Element row : rows)
        {
            BalancerMember balancerMember = readBalancerMemberFromRow(row);
            if (balancerMember != null)
            {
                // The map is keyed by worker URL, so when the same worker URL appears in several
                // rows, the last row read replaces the earlier ones.
                result.put(balancerMember.getWorkerUrl(), balancerMember);
            }
        }
        return result;
    }

    private void checkIsBalancerManager(Document htmlDocument)
    {
        List<Node> nodes = DOMHelper.getNodes(htmlDocument.getElementsByTagName("title"));
        Node titleEl = CollectionsUtil.getFirst(nodes);
        String title = titleEl != null ? DOMHelper.getContainedText(titleEl) : null;
        // Both words must appear in the first title element. A page without a title also triggers
        // the warning.
        if (title == null || !title.contains("Balancer") || !title.contains("Manager"))
        {
            log.warn("Unexpected format of load balancer manager output, the URL is probably invalid: " + balancerManagerUrl);
        }
    }

    private @NotNull String httpGet(@NotNull String url) throws IOException
    {
        IHttpClient.IHttpGetMethod getMethod = client.createGetMethod();
        if (user != null)
        {
            getMethod.setBasicAuth(user, password);
        }
        getMethod.execute(url);
        // Any status other than 200 becomes a RuntimeException that names the URL and the code.
        if (getMethod.getResponseCode() != 200)
        {
            String format = "Failed to invoke load balancer manager: url= %s, response code = %s";
            throw new RuntimeException(String.format(format, url, getMethod.getResponseCode()));
        }
        return ObjectUtils.notNull(getMethod.getResponseData());
    }

    private @NotNull String httpPost(@NotNull byte[] data) throws IOException
    {
        IHttpClient.IHttpPostMethod postMethod = client.createPostMethod();
        if (user != null)
        {
            postMethod.setBasicAuth(user, password);
        }
        postMethod.setPostData("application/x-www-form-urlencoded", data);
        // Updates always post to the base manager URL; the parameters travel only in the form
        // body.
        postMethod.execute(balancerManagerUrl);
        if (postMethod.getResponseCode() != 200)
        {
            String format = "Failed to invoke load balancer manager: url= %s, response code = %s";
            throw new RuntimeException(String.format(format, balancerManagerUrl, postMethod.getResponseCode()));
        }
        return ObjectUtils.notNull(postMethod.getResponseData());
    }

    private List<Element> readTableRows(@NotNull Document document)
    {
        List<Element> rows = new ArrayList<Element>();
        // Collects every tr in the document, including header rows and rows of other tables.
        // readBalancerMemberFromRow filters out the rows that are not workers.
        List<Node> nodes = DOMHelper.getNodes(document.getElementsByTagName("tr"));
        for (Node node : nodes)
        {
            rows.add((Element) node);
        }
        return rows;
    }

    private BalancerMember readBalancerMemberFromRow(@NotNull Element row)
    {
        List<Element> cells = DOMHelper.getContainedElements(row, "td");
        // The link sits in the first cell and the status text in the sixth, so shorter rows cannot
        // be read and yield null.
        if (cells.size() >= 6)
        {
            Element linkCell = cells.get(0);
            Element statusCell = cells.get(5);
            Element anchorEl = DOMHelper.getContainedElement(linkCell, "a");
            String url = anchorEl != null ? anchorEl.getAttribute("href") : null;
            if (url != null)
            {
                Map<String, String> parameters = HTMLHelper.parseURLQueryParams(url);
                String balancerName = parameters.get(Q_BALANCER_NAME);
                String nonce = parameters.get(Q_NONCE);
                String workerUrl = parameters.get(Q_WORKER);
                String statusCellContent = DOMHelper.getContainedText(statusCell);
                // This is a substring match: any status text that contains DISABLED_MARK counts as
                // disabled, whatever else it holds.
                boolean disabled = statusCellContent.contains(DISABLED_MARK);
                // setStatus needs all three link parameters to address the worker, so a row
                // missing any of them is dropped.
                if (!ObjectUtils.emptyString(balancerName) && !ObjectUtils.emptyString(workerUrl) && !ObjectUtils.emptyString(nonce))
                {
                    return new BalancerMember(balancerName, workerUrl, nonce, disabled);
                }
            }
        }
        return null;
    }

    @Override
    public boolean disableWorker(@NotNull String workerUrl) throws Exception
    {
        // The cast holds because getWorkers stores only BalancerMember values. The method returns
        // false without sending any update when the worker is unknown or already disabled.
        BalancerMember member = (BalancerMember) getWorkers().get(workerUrl);
        if ((member != null) && !member.isDisabled())
        {
            setStatus(member, true);
            return true;
        }
        return false;
    }

    @Override
    public boolean enableWorker(@NotNull String workerUrl) throws Exception
    {
        BalancerMember member = (BalancerMember) getWorkers().get(workerUrl);
        // Unlike disableWorker, an unknown worker throws here rather than returning false.
        if (member == null)
        {
            String format = "Worker does not exist (and cannot be added): balancer manager = %s, worker = %s";
            throw new RuntimeException(String.format(format, balancerManagerUrl, workerUrl));
        }
        if (!member.isDisabled())
        {
            return false;
        }
        setStatus(member, false);
        return true;
    }

    private void setStatus(@NotNull BalancerMember member, boolean disabled) throws Exception
    {
        // The page is fetched again only to detect the version, from the text "Apache/2.4"
        // anywhere in it. The nonce that is sent comes from the earlier getWorkers read, not from
        // this page.
        String data = httpGet(balancerManagerUrl);
        boolean isApache24 = data.contains("Apache/2.4");

        // LinkedHashMap fixes the iteration order as b, w, nonce, then the status flag.
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put(Q_BALANCER_NAME, member.getBalancerName());
        parameters.put(Q_WORKER, member.getWorkerUrl());
        parameters.put(Q_NONCE, member.getNonce());

        // Example: disabling on a 2.4 page puts w_status_D=1, and enabling on an older page puts
        // status_D=0.
        parameters.put(isApache24 ? Q_W_STATUS_D : Q_STATUS_D, disabled ? "1" : "0");

        String queryPart = HTMLHelper.createURLQueryPart(parameters);

        // On 2.4 the update goes as a form-encoded POST body; otherwise it goes as a GET query on
        // the manager URL. In both cases the response body is discarded and only its status code
        // is checked.
        if (isApache24)
        {
            byte[] postData = queryPart.getBytes(StandardCharsets.UTF_8);
            httpPost(postData);
        }
        else
        {
            httpGet(balancerManagerUrl + "?" + queryPart);
        }
    }

    /**
     * Immutable snapshot of one worker row, holding the balancer name and nonce that setStatus
     * sends back with the worker URL.
     */
    public static class BalancerMember implements Worker
    {
        private final String balancerName;
        private final String workerUrl;
        private final String nonce;
        private final boolean disabled;

        public BalancerMember(String balancerName, String workerUrl, String nonce, boolean disabled)
        {
            this.balancerName = balancerName;
            this.workerUrl = workerUrl;
            this.nonce = nonce;
            this.disabled = disabled;
        }

        @Override
        public @NotNull String getWorkerUrl()
        {
            return workerUrl;
        }

        @Override
        public boolean isDisabled()
        {
            return disabled;
        }

        public String getBalancerName()
        {
            return balancerName;
        }

        public String getNonce()
        {
            return nonce;
        }
    }
}
