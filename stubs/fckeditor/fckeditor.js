/*
 * Stand-in for the FCKeditor JavaScript, which no package registry here serves. It has only the
 * members that the tools library's fckeditor.script calls: the textarea becomes an editable area
 * of the given size, and its HTML is written back into the textarea as it changes and when the
 * form is submitted. ToolbarSet is kept but no toolbar is drawn.
 */
function FCKeditor(instanceName) {
	this.InstanceName = instanceName;
	this.Width = '100%';
	this.Height = '200';
	this.ToolbarSet = 'Default';
}

FCKeditor.prototype.ReplaceTextarea = function() {
	var textarea = document.getElementById(this.InstanceName) || document.getElementsByName(this.InstanceName)[0];
	var area = document.createElement('div');
	area.id = this.InstanceName + '___Frame';
	area.contentEditable = 'true';
	area.style.width = this.Width;
	area.style.height = this.Height;
	area.style.overflow = 'auto';
	area.style.border = '1px solid #888';
	area.innerHTML = textarea.value;
	textarea.style.display = 'none';
	textarea.parentNode.insertBefore(area, textarea);
	var save = function() {
		textarea.value = area.innerHTML;
	};
	area.addEventListener('input', save);
	if (textarea.form)
		textarea.form.addEventListener('submit', save);
};
