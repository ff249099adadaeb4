int fade_in(int step) {
	return step * 16;
}
