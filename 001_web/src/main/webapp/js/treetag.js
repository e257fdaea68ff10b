/*
 * The script of TreeTag's trees: loads a node's children from the tree's url.
 * The url gets the parent's key as "id" and answers a JSON array of dynatree nodes
 * ({title, key, isFolder, isLazy}); newnodefnc(item, index), when given, turns each item into a node.
 */
var TreeTag = {
	/** the ajax options that load the children of rootid from url, for dynatree's initAjax */
	createDyNodes : function(url, rootid, newnodefnc) {
		var options = { url : url, data : { id : rootid } };
		if (newnodefnc) {
			options.postProcess = function(data) {
				return $.map(data, newnodefnc);
			};
		}
		return options;
	},

	/** loads the children of dtnode, by its key, from url into it (dynatree's onLazyRead) */
	ajaxDyNodes : function(url, dtnode, newnodefnc) {
		dtnode.appendAjax(TreeTag.createDyNodes(url, dtnode.data.key, newnodefnc));
	}
};
