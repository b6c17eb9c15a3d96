[{"id":201,"first_name":"Carla","last_name":"Diaz","affiliation":"Bay Biotech","title":"Scientist"},
{"id":202,"first_name":"Dan","last_name":"Evans","affiliation":"North Pharma","title":"Director"}]
