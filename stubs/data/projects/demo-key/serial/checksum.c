unsigned char checksum(const char *text) {
	unsigned char sum = 0;
	while (*text) {
		sum += *text++;
	}
	return sum;
}
