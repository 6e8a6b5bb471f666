for (var i = 0; i < this.numFields; i++) {
	var field = this.getField(this.getNthFieldName(i));
	if (field != null && field.type == "signature") {
		field.signatureValidate();
	}
}
