/*
 * STAND-IN for the jQuery plugin dynatree, which no registry here serves. It has only what TreeTag's
 * output and script use: $(el).dynatree(options) renders options.children as nested lists; a lazy node
 * loads its children through options.onLazyRead(node) and node.appendAjax(ajaxOptions) when it is
 * expanded; checkboxes (selectMode 1: single, 3: with the node's children), onClick, onActivate,
 * onDeactivate, onSelect and onExpand; $(el).dynatree('getTree') gives the tree.
 */
(function($) {
	function Node(tree, parent, data) {
		this.tree = tree;
		this.parent = parent;
		this.data = data;
		this.childList = null;
		this.bExpanded = !!data.expand;
		this.bSelected = !!data.select;
		this.li = $('<li style="list-style:none"/>');
		if (data.children) {
			this.addChild(data.children);
		} else if (this.bExpanded) {
			this.lazyRead();
		}
	}

	Node.prototype = {
		addChild : function(list) {
			var self = this;
			self.childList = self.childList || [];
			$.each($.isArray(list) ? list : [ list ], function(i, data) {
				self.childList.push(new Node(self.tree, self, data));
			});
			self.render();
		},

		lazyRead : function() {
			if (this.data.isLazy && this.childList === null && this.tree.options.onLazyRead) {
				this.tree.options.onLazyRead(this);
			}
		},

		appendAjax : function(options) {
			var self = this;
			$.ajax($.extend({ dataType : 'json' }, options, {
				success : function(data) {
					self.addChild(options.postProcess ? options.postProcess(data, 'json') : data);
				},
				error : function() {
					self.li.append('<ul><li class="ui-dynatree-statusnode-error">Load error!</li></ul>');
				}
			}));
		},

		expand : function(flag) {
			this.bExpanded = flag;
			if (flag) {
				this.lazyRead();
			}
			this.render();
			this.call('onExpand', flag, this);
		},

		select : function(flag) {
			var tree = this.tree;
			if (flag && tree.options.selectMode == 1) {
				tree.root.visit(function(node) {
					node.bSelected = false;
				});
			}
			this.bSelected = flag;
			if (tree.options.selectMode == 3) {
				this.visit(function(node) {
					node.bSelected = flag;
				});
			}
			tree.root.render();
			this.call('onSelect', flag, this);
		},

		activate : function() {
			var previous = this.tree.activeNode;
			if (previous === this) {
				return;
			}
			this.tree.activeNode = this;
			if (previous) {
				previous.render();
				this.call('onDeactivate', previous);
			}
			this.render();
			this.call('onActivate', this);
		},

		visit : function(fn) {
			$.each(this.childList || [], function(i, child) {
				fn(child);
				child.visit(fn);
			});
		},

		call : function(name) {
			var fn = this.tree.options[name];
			if (fn) {
				return fn.apply(this, Array.prototype.slice.call(arguments, 1));
			}
		},

		render : function() {
			var self = this, data = this.data;
			this.li.empty();
			if (this.parent) {
				var folder = data.isFolder || data.isLazy || (this.childList && this.childList.length);
				var span = $('<span class="ui-dynatree-node"/>').appendTo(this.li)
						.toggleClass('ui-dynatree-active', this.tree.activeNode === this);
				$('<span/>').addClass(folder ? 'ui-dynatree-expander' : 'ui-dynatree-connector')
						.text(folder ? (this.bExpanded ? '- ' : '+ ') : '  ').appendTo(span);
				if (this.tree.options.checkbox) {
					$('<span class="ui-dynatree-checkbox"/>').text(this.bSelected ? '[x] ' : '[ ] ').appendTo(span);
				}
				$('<a href="#" class="ui-dynatree-title"/>').text(data.title).appendTo(span);
				span.on('click', function(event) {
					self.click(event);
					return false;
				});
			}
			if (this.bExpanded && this.childList) {
				var ul = $('<ul/>').appendTo(this.li);
				$.each(this.childList, function(i, child) {
					ul.append(child.li);
					child.render();
				});
			}
		},

		click : function(event) {
			if (this.call('onClick', this, event) === false) {
				return;
			}
			var target = $(event.target);
			if (target.hasClass('ui-dynatree-expander')) {
				this.expand(!this.bExpanded);
			} else if (target.hasClass('ui-dynatree-checkbox')) {
				this.select(!this.bSelected);
			} else {
				this.activate();
			}
		}
	};

	$.fn.dynatree = function(options) {
		if (options === 'getTree') {
			return this.data('dynatree');
		}
		return this.each(function() {
			var tree = { options : options, activeNode : null };
			tree.root = new Node(tree, null, { title : '', key : '_root', expand : true });
			$(this).empty().append($('<ul class="ui-dynatree-container"/>').append(tree.root.li)).data('dynatree', tree);
			tree.root.addChild(options.children || []);
		});
	};
})(jQuery);
